/*
 * Retries pending subtitle downloads by fetching the queued text tracks from offlineContentApi,
 * logging them and passing each in turn to DLManager.downloadApiTextTrack; any exception silently
 * ends the remaining retries.
 */
package tv.vhx.util.download

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.rx2.await
import tv.vhx.extension.debugLog

suspend fun CoroutineScope.downloadQueuedApiTextTracks() {
    try {
        val queuedTextTracks = offlineContentApi.getQueuedApiTextTracks().await()
        debugLog("[SUBTITLE] - Subtitles to retry: $queuedTextTracks")
        queuedTextTracks.forEach {
            DLManager.downloadApiTextTrack(it)
        }
    } catch (e: Exception) {
        // Errors are ignored
    }
}
