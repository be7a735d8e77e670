/*
 * Builds an IMA ads loader bound to the given ExoPlayer, sending each ad event and ad error first
 * to the optional Mux listener and then to the caller's callbacks. The event listener also
 * rewrites the shared shouldHideAdsUi flag on each event, so the flag reflects only the most
 * recent ad event.
 */
package com.valrebex.player.ima

import android.content.Context
import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.source.ads.AdsLoader
import com.mux.stats.sdk.muxstats.MuxStatsExoPlayer

object ImaIntegration {

    /**
     * Starts true; after the first ad event it is true only while that event's ad is a
     * non-skippable bumper, and events carrying no ad set it false.
     */
    var shouldHideAdsUi: Boolean = true

    fun createAdsLoader(
        context: Context,
        exoPlayer: ExoPlayer,
        muxStatsExoPlayer: MuxStatsExoPlayer?,
        onAdEvent: (AdEvent.AdEventType) -> Unit,
        onAdError: (Exception) -> Unit,
    ): AdsLoader = ImaAdsLoader.Builder(context)
        .setAdEventListener { adEvent ->
            muxStatsExoPlayer?.adsImaSdkListener?.onAdEvent(adEvent)
            shouldHideAdsUi = adEvent.ad.let { it != null && isNonSkippableBumper(it) }
            onAdEvent(adEvent.type)
        }
        .setAdErrorListener { adErrorEvent ->
            muxStatsExoPlayer?.adsImaSdkListener?.onAdError(adErrorEvent)
            onAdError(adErrorEvent.error)
        }
        .build().apply {
            // The loader is attached to the player right after it is built, so the caller receives
            // a loader already tied to exoPlayer.
            setPlayer(exoPlayer)
        }

    /**
     * Checks to see if [Ad] is a non-skippable pre-bumper ad
     *
     * @param ad Google interactive media sdk ad object
     * @return true if an ad is a non-skippable pre-bumper ad
     */
    private fun isNonSkippableBumper(ad: Ad): Boolean {
        val isBumper = !ad.isSkippable
        val isPreBumper = ad.traffickingParameters.contains("ad=0")
        // Both checks are always evaluated because the infix and does not short-circuit; the
        // result is true only when the ad cannot be skipped and its trafficking parameters contain
        // the text ad=0.
        return isBumper and isPreBumper
    }
}
