/*
 * Merges a stored offline video with its optional player Download and a bitmask of unmet
 * requirements. Each field is computed once, reading the Download when present and otherwise
 * falling back to the video's stored values.
 */
package tv.vhx.lists.offline

import com.google.android.exoplayer2.offline.Download
import com.valrebex.player.offline.completed
import com.valrebex.player.offline.failed
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.progress

data class OfflineVideoWithDownload(
    val video: OfflineVideo,
    private val download: Download? = null,
    val requirementsNotMet: Int = 0
) {
    /**
     * Without a Download, stored completed maps to completed; paused, stopped and failed map to
     * stopped; any other status maps to queued.
     */
    val state: Int = download?.state ?: when (video.legacyStatus) {
        DownloadStatus.COMPLETED -> Download.STATE_COMPLETED
        DownloadStatus.PAUSED,
        DownloadStatus.STOPPED,
        DownloadStatus.FAILED -> Download.STATE_STOPPED
        else -> Download.STATE_QUEUED
    }

    val percentDownloaded: Int = download?.percentDownloaded?.toInt() ?: video.progress
    val isInTerminalState: Boolean = download?.isTerminalState ?: video.isCompleted
    val bytesDownloaded: Long = download?.bytesDownloaded ?: video.legacyCurrentBytes
    val completed: Boolean = download?.completed ?: video.isCompleted
    val failed: Boolean = download?.failed ?: false
}
