/*
 * Exposes the offline-video and text-track tables of one OfflineContentDatabase, whose two DAOs
 * are taken once at construction. Each method forwards to a single DAO call and fixes the status
 * it filters on. Reads come as Rx Single or Flowable, LiveData, Flow or suspend calls. Videos
 * filter on DownloadStatus values and text tracks on integer status codes.
 */
package tv.vhx.api.client.local

import androidx.lifecycle.LiveData
import io.reactivex.Flowable
import io.reactivex.Single
import kotlinx.coroutines.flow.Flow
import tv.vhx.api.client.local.offline.OfflineContentDatabase
import tv.vhx.api.models.video.ApiTextTrack
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.DownloadStatusConstants
import tv.vhx.api.models.video.OfflineVideo

/**
 * Offline videos and their text tracks. Queue queries follow the videos' download order; a
 * download is running while it is starting or in progress.
 */
class OfflineContentStorage(database: OfflineContentDatabase) {

    private val offlineVideos = database.offlineVideoDao()
    private val apiTextTracks = database.apiTextTrackDao()

    fun getAll(): Single<List<OfflineVideo>> = offlineVideos.getAll()

    /**
     * LiveData and Flow keep emitting as the table changes, unlike the one-shot Single of getAll.
     */
    fun allAsLiveData(): LiveData<List<OfflineVideo>> = offlineVideos.allAsLiveData()

    fun allAsFlow(): Flow<List<OfflineVideo>> = offlineVideos.allAsFlow()

    fun getAsFlowable(id: Long): Flowable<OfflineVideo> = offlineVideos.getAsFlowable(id)

    /**
     * When no video has the status, the Single fails instead of emitting null, as Room does for a
     * single-row Single.
     */
    fun firstWaitingConnectionDownload(): Single<OfflineVideo> =
        offlineVideos.firstWithStatus(DownloadStatus.WAITING_CONNECTION)

    fun firstQueuedDownload(): Single<OfflineVideo> = offlineVideos.firstWithStatus(DownloadStatus.QUEUED)

    /**
     * Blocking, returning a plain count, so it must run off the main thread; one count covers both
     * statuses together.
     */
    fun countRunningDownloads(): Int =
        offlineVideos.countWithStatus(listOf(DownloadStatus.STARTING, DownloadStatus.IN_PROGRESS))

    fun get(id: Long): Single<OfflineVideo> = offlineVideos.get(id)

    fun has(id: Long): Single<Boolean> = offlineVideos.has(id)

    /**
     * False both for an unknown id and for a video in any status other than completed.
     */
    fun hasCompleted(id: Long): Single<Boolean> = offlineVideos.hasWithStatus(id, DownloadStatus.COMPLETED)

    fun getApiTextTracks(videoId: Long): Single<List<ApiTextTrack>> = apiTextTracks.getForVideo(videoId)

    fun getQueuedTextTracks(): Single<List<ApiTextTrack>> =
        apiTextTracks.withStatus(DownloadStatusConstants.CODE_QUEUED)

    /**
     * Blocking; each table is cleared by its own DAO call, videos first.
     */
    fun deleteAll() {
        offlineVideos.deleteAll()
        apiTextTracks.deleteAll()
    }

    fun save(offlineVideo: OfflineVideo) = offlineVideos.save(offlineVideo)

    fun update(offlineVideo: OfflineVideo) = offlineVideos.update(offlineVideo)

    fun save(apiTextTrack: ApiTextTrack) = apiTextTracks.save(apiTextTrack)

    fun delete(offlineVideo: OfflineVideo) = offlineVideos.delete(offlineVideo)

    /**
     * Suspends instead of blocking, unlike the delete by entity above.
     */
    suspend fun delete(id: Long) = offlineVideos.delete(id)

    fun updateLicense(id: Long, licenseUrl: String?, expirationDate: Long, offlineLicenseId: ByteArray?) =
        offlineVideos.updateLicense(id, licenseUrl, expirationDate, offlineLicenseId)

    fun updateDownloadPath(id: Long, path: String) = offlineVideos.updateDownloadPath(id, path)

    suspend fun completedDownloads(): List<OfflineVideo> = offlineVideos.withStatus(DownloadStatus.COMPLETED)

    fun notCompletedDownloads(): Single<List<OfflineVideo>> = offlineVideos.withoutStatus(DownloadStatus.COMPLETED)

    /**
     * One past the highest download order stored, 0 when there is no video.
     */
    suspend fun getNextDownloadOrder(): Int = offlineVideos.getNextDownloadOrder()

    fun countOfflineVideos(): Single<Int> = offlineVideos.count()
}
