package tv.vhx.util.download

import com.google.android.exoplayer2.offline.Download
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.rx2.await
import tv.vhx.extension.debugLog
import tv.vhx.interactors.brand.BrandInteractor

suspend fun CoroutineScope.downloadApiTextTracks(id: Long) {
    try {
        // Only tracks whose status equals Download.STATE_QUEUED are downloaded. Any failure stops
        // the remaining tracks and is only logged.
        BrandInteractor.siteApiClient.video(id).apiTextTracks().await().filter {
            it.downloadStatus == Download.STATE_QUEUED
        }.forEach {
            DLManager.downloadApiTextTrack(it)
        }
    } catch (e: Exception) {
        debugLog("[SUBTITLE] - Error fetching api text tracks for video $id")
    }
}
