/*
 * Supplies the stream used to download one video. It blocks on the OTT client for the video's
 * Android-compatible streams and picks one by preference.
 */
package tv.vhx.util.download.provider

import com.valrebex.player.core.CodecHelper
import com.valrebex.player.core.StreamProvider
import com.valrebex.player.ott.api.OttClient
import com.valrebex.player.ott.models.response.DeliveryResponse
import com.valrebex.player.ott.models.video.NoCompatibleStreamException
import com.valrebex.player.ott.models.video.OttStream

class DownloadStreamProvider constructor(val videoId: Long) : StreamProvider() {

    @Throws(NoCompatibleStreamException::class)
    override fun getStream(): OttStream {
        return OttClient.getInstance()
            .streamsFor(videoId, CodecHelper.inferDeliveryParams(), true)
            .map(DeliveryResponse::getAndroidCompatibleStreams)
            .blockingGet().let {
                // The order is DRM stream, then unprotected DASH, then unprotected HLS. If none
                // exists, NoCompatibleStreamException is thrown.
                it.getDrmStream(true)
                    ?: it.noDrmDash
                    ?: it.noDrmHls
                    ?: throw NoCompatibleStreamException()
            }
    }

    override fun getAdsURL(): String? = null
}
