package com.valrebex.player.ott.models.video

import com.valrebex.player.core.StreamProvider
import com.valrebex.player.ott.api.OttClient

/**
 * An implementation of [StreamProvider] that provides the videos stream URL for downloading.
 */
class OttDownloadStreamProvider(val videoId: Long) : StreamProvider() {

    /**
     * Stream is synchronously returned, so call when in a background thread to avoid ANRs and
     * strict mode violations blocking the main thread.
     *
     * @return the video stream
     */
    @Throws(NoCompatibleStreamException::class)
    override fun getStream(): OttStream? {
        // Only the AVC codec is requested, and blockingGet blocks the calling thread until the
        // client returns the streams or the call fails.
        val streams = OttClient.getInstance().streamsFor(
            videoId,
            OttStreamProvider.defaultDeliveryParams.copy(codecs = "avc"),
            true
        )
            .map { it.androidCompatibleStreams }
            .blockingGet()

        // Preference order is a DRM stream first, then unencrypted DASH, then unencrypted HLS;
        // when none exist the method throws rather than returning null.
        return streams.getDrmStream(true)
            ?: streams.noDrmDash
            ?: streams.noDrmHls
            ?: throw NoCompatibleStreamException()
    }

    override fun getAdsURL(): String? {
        return null
    }
}
