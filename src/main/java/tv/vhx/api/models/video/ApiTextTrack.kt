package tv.vhx.api.models.video

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.valrebex.player.core.TextTrack

/**
 * A video's text track, with the state of its download as a [DownloadStatusConstants] code.
 */
@Entity(tableName = "api_text_tracks")
data class ApiTextTrack(
    @PrimaryKey
    val id: Long,
    val videoId: Long,
    val downloadStatus: Int
) {
    /**
     * A track as the API lists it, waiting to be downloaded.
     */
    constructor(apiTextTrack: TextTrack, videoId: Long) : this(apiTextTrack.id, videoId, DownloadStatusConstants.CODE_QUEUED)
}
