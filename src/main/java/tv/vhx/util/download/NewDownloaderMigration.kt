package tv.vhx.util.download

import kotlinx.coroutines.rx2.await
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.extension.debugLog

/**
 * Mark incomplete downloads that are unknown to the downloader as stopped, removing their legacy files first.
 */
suspend fun newDownloaderMigration() {
    try {
        val downloadedVideos = offlineContentApi.getAllVideos().await()
        val downloads = DLManager.downloadUtil.downloadTracker.downloads

        // Compare the downloads reported in the database with those reported by the downloader. Downloads that are not
        // part of the downloader queue but still are in the database will not be resumed. Revert these downloads'
        // statuses to 'stopped'.
        val outdatedDownloads = downloadedVideos.filter {
            // Completed videos are never changed. Downloader entries are keyed by the video id as
            // a string.
            it.isCompleted.not() && downloads[it.id.toString()] == null
        }

        for (video in outdatedDownloads) {
            // Each video has its own try, so one failure doesn't stop the others. If legacy
            // removal throws, that video keeps its status.
            try {
                video.legacyPath?.let {
                    DLManager.removeLegacyDownload(video.id, it)
                }

                // Pause the given video, don't resume
                offlineContentApi.update(video.copy(downloadStatus = DownloadStatus.STOPPED))
            } catch (e: Exception) {
                // Skip this video and continue with the rest
            }
        }
    } catch (e: Exception) {
        // Reached only when loading the videos or the downloader state fails, because per-video
        // errors are caught inside the loop.
        DLManager.debugLog("[MIGRATION] Failed to completely migrate downloads.")
    }
}
