/*
 * Declares the Room queries over the offline_videos table, which holds offline videos with their
 * download status, progress, license data and place in the download queue. Every list query orders
 * by downloadOrder, so that column sets the queue order. The full ordered list comes as a one-shot
 * Single, as LiveData and as a Flow. Methods returning Single, Flowable, LiveData or Flow, and the
 * suspend functions, defer their work, while the plain functions run their statement on the
 * calling thread.
 */
package tv.vhx.api.client.local.offline

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import io.reactivex.Flowable
import io.reactivex.Single
import kotlinx.coroutines.flow.Flow
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo

@Dao
interface OfflineVideoDao {

    @Query("SELECT * FROM offline_videos ORDER BY downloadOrder")
    fun getAll(): Single<List<OfflineVideo>>

    @Query("SELECT * FROM offline_videos ORDER BY downloadOrder")
    fun allAsLiveData(): LiveData<List<OfflineVideo>>

    @Query("SELECT * FROM offline_videos ORDER BY downloadOrder")
    fun allAsFlow(): Flow<List<OfflineVideo>>

    @Query("SELECT * FROM offline_videos WHERE id = :id")
    fun getAsFlowable(id: Long): Flowable<OfflineVideo>

    @Query("SELECT * FROM offline_videos WHERE id = :id")
    fun get(id: Long): Single<OfflineVideo>

    /**
     * Picks the queued video with the lowest downloadOrder among those in the given status.
     */
    @Query("SELECT * FROM offline_videos WHERE downloadStatus = :status ORDER BY downloadOrder LIMIT 1")
    fun firstWithStatus(status: DownloadStatus): Single<OfflineVideo>

    /**
     * Counts rows whose status is any of the given ones.
     */
    @Query("SELECT COUNT(*) FROM offline_videos WHERE downloadStatus IN (:statuses)")
    fun countWithStatus(statuses: List<DownloadStatus>): Int

    @Query("SELECT EXISTS(SELECT 1 FROM offline_videos WHERE id = :id)")
    fun has(id: Long): Single<Boolean>

    @Query("SELECT EXISTS(SELECT 1 FROM offline_videos WHERE id = :id AND downloadStatus = :status)")
    fun hasWithStatus(id: Long, status: DownloadStatus): Single<Boolean>

    @Query("SELECT * FROM offline_videos WHERE downloadStatus = :status ORDER BY downloadOrder")
    suspend fun withStatus(status: DownloadStatus): List<OfflineVideo>

    @Query("SELECT * FROM offline_videos WHERE downloadStatus != :status ORDER BY downloadOrder")
    fun withoutStatus(status: DownloadStatus): Single<List<OfflineVideo>>

    /**
     * Returns one past the largest downloadOrder, so a new video joins the end of the queue.
     */
    @Query("SELECT COALESCE(MAX(downloadOrder) + 1, 0) FROM offline_videos")
    suspend fun getNextDownloadOrder(): Int

    @Query("SELECT COUNT(*) FROM offline_videos")
    fun count(): Single<Int>

    /**
     * A row whose key already exists is overwritten as a whole rather than rejected.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(offlineVideo: OfflineVideo)

    @Update
    fun update(offlineVideo: OfflineVideo)

    @Delete
    fun delete(offlineVideo: OfflineVideo)

    @Query("DELETE FROM offline_videos WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("DELETE FROM offline_videos")
    fun deleteAll()

    /**
     * Changes only the three license columns of one row, leaving status, progress and path as they
     * are.
     */
    @Query("UPDATE offline_videos SET licenseUrl = :licenseUrl, expirationDate = :expirationDate, offlineLicenseId = :offlineLicenseId WHERE id = :id")
    fun updateLicense(id: Long, licenseUrl: String?, expirationDate: Long, offlineLicenseId: ByteArray?)

    @Query("UPDATE offline_videos SET path = :path WHERE id = :id")
    fun updateDownloadPath(id: Long, path: String)
}
