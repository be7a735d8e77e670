package tv.vhx.api.models.video

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A video's text track, with the state of its download as a [DownloadStatusConstants] code.
 */
@Entity(tableName = "api_text_tracks")
data class ApiTextTrack(
    @PrimaryKey
    val id: Long,
    val videoId: Long,
    val downloadStatus: Int
)
