/*
 * Starts an offline download for one video. It gets the stream from DownloadStreamProvider, builds
 * a MediaItem whose media id is the video id, and has ExoPlayer's DownloadHelper prepare it.
 * DLManager.DownloadHelperCallback gets the outcome along with the DRM license URL, and any
 * failure is shown to the user as a toast.
 */
package tv.vhx.util.download

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.offline.DownloadHelper
import retrofit2.HttpException
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.util.ConnectivityHelper
import tv.vhx.util.download.provider.DownloadStreamProvider
import java.net.UnknownHostException

/**
 * Download a video by id.
 */
suspend fun downloadVideo(id: Long) {
    try {
        val stream = DownloadStreamProvider(id).stream
        val mediaItem = MediaItem.Builder().setUri(stream.url).setMediaId(id.toString()).build()

        val helper = DownloadHelper.forMediaItem(
            DLManager.context,
            mediaItem,
            DLManager.downloadUtil.renderersFactory,
            DLManager.downloadUtil.dataSourceFactory,
        )

        helper.prepare(DLManager.DownloadHelperCallback(id, stream.drmLicenseUrl))
    } catch (e: Exception) {
        // Unwraps a RuntimeException to its cause so that a wrapped HttpException or
        // UnknownHostException still matches below; when there is no cause, e itself is used.
        val cause = (e as? RuntimeException)?.cause ?: e
        when {

            // User subscription expired or signed out
            cause is HttpException && cause.code() == 403 -> {
                DLManager.toast(R.string.general_renew_message_text_sign_in_only)
            }

            // No internet connection
            cause is UnknownHostException &&
            !ConnectivityHelper.hasNetworkAccess -> {
                DLManager.toast(R.string.general_errors_generic_check_connection_error)
            }

            // Generic error
            else -> {
                // Only this branch reports to analytics, and it logs the original e rather than
                // the unwrapped cause.
                DLManager.toast(R.string.library_offline_download_generic_title_error)
                AnalyticsClient.logException(e)
            }
        }
    }
}
