/*
 * Room DAO for the api_text_tracks table. Both queries return lists that are empty instead of
 * failing when nothing matches, while save and deleteAll block the caller.
 */
package tv.vhx.api.client.local.offline

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Single
import tv.vhx.api.models.video.ApiTextTrack

@Dao
interface ApiTextTrackDao {

    @Query("SELECT * FROM api_text_tracks WHERE videoId = :videoId")
    fun getForVideo(videoId: Long): Single<List<ApiTextTrack>>

    @Query("SELECT * FROM api_text_tracks WHERE downloadStatus = :downloadStatus")
    fun withStatus(downloadStatus: Int): Single<List<ApiTextTrack>>

    /**
     * Replaces any row with the same track id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(apiTextTrack: ApiTextTrack)

    @Query("DELETE FROM api_text_tracks")
    fun deleteAll()
}
