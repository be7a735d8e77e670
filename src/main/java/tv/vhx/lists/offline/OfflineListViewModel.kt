package tv.vhx.lists.offline

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.exoplayer2.offline.DownloadService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import tv.vhx.api.models.video.DownloadStatusConstants
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ContextParent
import tv.vhx.util.download.DLManager
import tv.vhx.util.download.OfflineVideoDownloadService
import tv.vhx.util.download.offlineContentApi

/**
 * The offline videos with the state of their downloads, refreshed every [REFRESH_INTERVAL_MILLIS]
 * while the screen watches, and the removal of a download with its video, files and text tracks.
 */
class OfflineListViewModel : ViewModel() {

    /**
     * Emits at once, then every interval; the loop ends only when the collecting coroutine is
     * cancelled.
     */
    private val ticks = flow {
        while (true) {
            emit(Unit)
            delay(REFRESH_INTERVAL_MILLIS)
        }
    }

    /**
     * Each tick or database change reads every download again. WhileSubscribed keeps this running
     * 5 seconds after the last collector, so a rotation does not restart it. Until the first
     * result the state is loading.
     */
    val state: StateFlow<OfflineListState> = offlineContentApi.getAllAsFlow()
        .combine(ticks) { videos, _ ->
            val notMetRequirements = runCatching { DLManager.getNotMetRequirements() }.getOrDefault(0)
            // A failed downloader read gives 0 unmet requirements or a null download, so one
            // failure does not empty the list.
            videos.sortedBy { it.downloadOrder }.map { video ->
                OfflineVideoWithDownload(video, runCatching { DLManager.getVideoDownload(video.id) }.getOrNull(), notMetRequirements)
            }
        }
        .map { OfflineListState(isLoading = false, videos = it) }
        .flowOn(Dispatchers.IO)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), OfflineListState(isLoading = true))

    /**
     * The collection the video belongs to, for its details' up next; null when it has none or the
     * video cannot be read.
     */
    suspend fun findContextParent(videoId: Long): ContextParent? = runCatching {
        val siteApiClient = BrandInteractor.siteApiClient
        val video = siteApiClient.video(videoId).get().await()
        // No canonical collection gives null; any failed request also gives null through
        // runCatching.
        video.canonicalCollectionId?.let { collectionId ->
            siteApiClient.collection(collectionId).get().await()?.let { ContextParent.from(it) }
        }
    }.getOrNull()

    /**
     * Stops and removes the download (queued, running, failed or completed); the downloader's
     * removal listener then deletes the offline video.
     */
    fun delete(videoWithDownload: OfflineVideoWithDownload) {
        val video = videoWithDownload.video
        // All the removal steps run off the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // A failure here does not stop the clean-up below. The false asks for no
                // foreground start.
                DownloadService.sendRemoveDownload(DLManager.context, OfflineVideoDownloadService::class.java, video.id.toString(), false)
            }
            // Only videos with a legacyPath have a legacy download to remove.
            video.legacyPath?.let { path -> runCatching { DLManager.removeLegacyDownload(video.id, path) } }
            // Each text track's file is deleted, and its record is kept with a stopped status.
            offlineContentApi.getApiTextTracks(video.id).await().forEach { textTrack ->
                DLManager.getTextTrackFile(textTrack.id).delete()
                offlineContentApi.save(textTrack.copy(downloadStatus = DownloadStatusConstants.CODE_STOPPED))
            }
            // The video's record is deleted last, after its text tracks.
            offlineContentApi.delete(video.id)
        }
    }

    private companion object {
        /**
         * One second between reads of the download states.
         */
        const val REFRESH_INTERVAL_MILLIS = 1000L
        /**
         * How long the state stays shared after the screen stops watching.
         */
        const val STOP_TIMEOUT_MILLIS = 5000L
    }
}
