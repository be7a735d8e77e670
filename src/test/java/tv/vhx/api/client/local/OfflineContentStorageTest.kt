/*
 * Checks the offline-video storage on an in-memory Room database that is rebuilt for each test.
 * The queue queries choose videos by download status and sort them by their order field, and the
 * license and path updates change stored rows in place. Deletes work by entity and by id, and a
 * deleted video reads as Room's empty-result error.
 */
package tv.vhx.api.client.local

import androidx.room.EmptyResultSetException
import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.vhx.api.client.local.offline.OfflineContentDatabase
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo

@RunWith(RobolectricTestRunner::class)
class OfflineContentStorageTest {

    private val database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), OfflineContentDatabase::class.java)
        .allowMainThreadQueries()
        .build()
    private val storage = OfflineContentStorage(database)

    @After
    fun closeDatabase() = database.close()

    /**
     * Builds a video that differs only in id, status and download order, which are the fields the
     * queries below depend on.
     */
    private fun video(id: Long, status: DownloadStatus, order: Int) =
        OfflineVideo(id, "Video $id", "Series", "https://img/$id.jpg", status, order)

    @Test
    fun queueQueriesFollowStatusAndDownloadOrder() {
        // The orders are shuffled against the ids, so each query has to sort by order, not by id.
        listOf(
            video(1, DownloadStatus.QUEUED, order = 3),
            video(2, DownloadStatus.QUEUED, order = 1),
            video(3, DownloadStatus.WAITING_CONNECTION, order = 4),
            video(4, DownloadStatus.STARTING, order = 0),
            video(5, DownloadStatus.IN_PROGRESS, order = 2),
            video(6, DownloadStatus.COMPLETED, order = 5)
        ).forEach(storage::save)

        // Of the queued videos, 1 has order 3 and 2 has order 1, so 2 comes first.
        assertEquals(2L, storage.firstQueuedDownload().blockingGet().id)
        assertEquals(3L, storage.firstWaitingConnectionDownload().blockingGet().id)
        // STARTING and IN_PROGRESS count as running, which gives 2 here: videos 4 and 5.
        assertEquals(2, storage.countRunningDownloads())
        // Every status except COMPLETED counts, sorted by order 0 to 4: videos 4, 2, 5, 1, 3;
        // video 6 is left out.
        assertEquals(listOf(4L, 2L, 5L, 1L, 3L), storage.notCompletedDownloads().blockingGet().map { it.id })
        // The next order is the highest order stored, 5, plus one.
        assertEquals(6, runBlocking { storage.getNextDownloadOrder() })
    }

    @Test
    fun licenceAndDownloadPathAreUpdated() {
        storage.save(video(1, DownloadStatus.COMPLETED, order = 0))

        // Stores the license URL, its expiration value and the offline license id bytes on video
        // 1.
        storage.updateLicense(1, "https://drm/licence", 1_700_000_000, byteArrayOf(1, 2))
        storage.updateDownloadPath(1, "/data/videos/1")

        val stored = storage.get(1).blockingGet()
        assertEquals("https://drm/licence", stored.licenseUrl)
        assertEquals(1_700_000_000L, stored.expirationDate)
        assertArrayEquals(byteArrayOf(1, 2), stored.offlineLicenseId)
        // The download path set here is read back through legacyPath.
        assertEquals("/data/videos/1", stored.legacyPath)
    }

    @Test
    fun deletedVideosAreGone() {
        storage.save(video(1, DownloadStatus.COMPLETED, order = 0))
        storage.save(video(2, DownloadStatus.QUEUED, order = 1))

        // One video is deleted by entity and the other by id through the suspending delete, so
        // both paths are covered.
        storage.delete(storage.get(1).blockingGet())
        runBlocking { storage.delete(2) }

        assertEquals(0, storage.countOfflineVideos().blockingGet())
        // A deleted video makes the Single fail with EmptyResultSetException.
        storage.get(1).test().assertError(EmptyResultSetException::class.java)
    }
}
