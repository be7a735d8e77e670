/*
 * Checks the local resume-info storage against an in-memory Room database that is rebuilt for each
 * test and closed after it. A later save for the same collection replaces the earlier one, and a
 * deleted entry reads as Room's empty-result error.
 */
package tv.vhx.api.client.local

import androidx.room.EmptyResultSetException
import androidx.room.Room
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.vhx.api.client.local.VimeoOTTLocalStorage.LocalResumeInfoStorage
import tv.vhx.api.client.local.offline.OfflineContentDatabase
import tv.vhx.api.models.resume.LocalResumeInfo

@RunWith(RobolectricTestRunner::class)
class LocalResumeInfoStorageTest {

    /**
     * Main-thread queries are allowed because the tests block on the Rx results on the test
     * thread.
     */
    private val database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), OfflineContentDatabase::class.java)
        .allowMainThreadQueries()
        .build()
    private val storage = LocalResumeInfoStorage(database.localResumeInfoDao())

    @After
    fun closeDatabase() = database.close()

    @Test
    fun latestSaveForACollectionIsRead() {
        storage.save(LocalResumeInfo(collectionId = 1, videoId = 10, updatedAt = Date(1_000))).blockingAwait()
        // This is a second save for collection 1 with a later updatedAt, so only this video, 11,
        // is read back.
        storage.save(LocalResumeInfo(collectionId = 1, videoId = 11, updatedAt = Date(2_000))).blockingAwait()

        assertEquals(LocalResumeInfo(1, 11, Date(2_000)), storage.get(1).blockingGet())
    }

    @Test
    fun deletedResumeInfoIsMissing() {
        // Saved without an updatedAt, so the model's default applies; the test checks only that
        // the entry goes away.
        storage.save(LocalResumeInfo(collectionId = 1, videoId = 10)).blockingAwait()
        storage.delete(1).blockingAwait()

        // A missing row makes the Single fail with EmptyResultSetException instead of emitting
        // null.
        storage.get(1).test().assertError(EmptyResultSetException::class.java)
    }
}
