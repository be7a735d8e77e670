package com.valrebex.player.ott.models.video

import com.valrebex.player.core.CodecHelper
import com.valrebex.player.core.DeliveryParams
import com.valrebex.player.core.StreamProvider
import com.valrebex.player.ott.api.OttClient

/**
 * An implementation of [StreamProvider] that provides the video's stream URL for playback.
 */
class OttStreamProvider(val videoId: Long) : StreamProvider() {

    /**
     * Blocks until the API answers, so call it off the main thread.
     */
    @Throws(NoCompatibleStreamException::class)
    override fun getStream(): OttStream? {
        val deliveryParams = if (forceSdQuality) {
            // The smaller height wins: a 1080 screen asks for 480, a 320 screen keeps 320.
            defaultDeliveryParams.copy(maxHeight = minOf(defaultDeliveryParams.maxHeight, SD_MAX_HEIGHT))
        } else {
            defaultDeliveryParams
        }
        // [forceSdQuality] is read on every call, so a change applies to the next stream asked
        // for.
        val streams = OttClient.getInstance().streamsFor(videoId, deliveryParams, false)
            .map { it.androidCompatibleStreams }
            .blockingGet()

        // DRM first (DASH before HLS), then unencrypted DASH, then unencrypted HLS. It never
        // returns null: with none it throws.
        return streams.getDrmStream(true)
            ?: streams.noDrmDash
            ?: streams.noDrmHls
            ?: throw NoCompatibleStreamException()
    }

    override fun getAdsURL(): String? = null

    companion object {
        private const val SD_MAX_HEIGHT = 480

        /**
         * What this device plays, sent with every stream request.
         */
        val defaultDeliveryParams: DeliveryParams by lazy { CodecHelper.inferDeliveryParams() }

        /**
         * Asks for streams no taller than SD, for devices whose output fails HD content (HDCP).
         */
        var forceSdQuality: Boolean = false
    }
}
