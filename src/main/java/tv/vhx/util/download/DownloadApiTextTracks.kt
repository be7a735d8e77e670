package tv.vhx.util.download

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.rx2.await
import tv.vhx.api.models.video.DownloadStatusConstants
import tv.vhx.extension.debugLog
import tv.vhx.interactors.brand.BrandInteractor

suspend fun CoroutineScope.downloadApiTextTracks(id: Long) {
    try {
        // Only tracks whose status equals DownloadStatusConstants.CODE_QUEUED are downloaded. Any
        // failure stops the remaining tracks and is only logged.
        BrandInteractor.siteApiClient.video(id).apiTextTracks().await().filter {
            it.downloadStatus == DownloadStatusConstants.CODE_QUEUED
        }.forEach {
            DLManager.downloadApiTextTrack(it)
        }
    } catch (e: Exception) {
        debugLog("[SUBTITLE] - Error fetching api text tracks for video $id")
    }
}
