/*
 * Room DAO for the local_resume_info table, which holds at most one row per collection. Saves
 * replace that row, deletes and reads are Rx, and deleteAll blocks its caller.
 */
package tv.vhx.api.client.local.continuewatching;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import io.reactivex.Completable;
import io.reactivex.Single;

import tv.vhx.api.models.resume.LocalResumeInfo;

@Dao
public interface LocalResumeInfoDao {

    /**
     * A save for a collection already present overwrites its videoId and updatedAt.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Completable save(LocalResumeInfo localResumeInfo);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Completable save(LocalResumeInfo... localResumeInfo);

    @Query("DELETE FROM local_resume_info WHERE collectionId = :collectionId")
    Completable delete(long collectionId);

    @Query("DELETE FROM local_resume_info")
    void deleteAll();

    /**
     * Fails with {@link androidx.room.EmptyResultSetException} when the collection has no row.
     */
    @Query("SELECT * FROM local_resume_info WHERE collectionId = :collectionId")
    Single<LocalResumeInfo> get(long collectionId);
}
