package tv.vhx.api.models.video

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.valrebex.player.ott.models.video.OttVideo

/**
 * A video kept for offline playback; offline it stands for the video itself. The `legacy` values
 * are those the legacy downloader wrote; downloads made by the player's downloader keep their own
 * state.
 */
@Entity(tableName = "offline_videos")
data class OfflineVideo(
    @PrimaryKey
    override var id: Long,
    override var title: String?,
    val parentName: String?,
    @ColumnInfo(name = "listThumbnail")
    val listThumbnailOrBlank: String,
    val downloadStatus: DownloadStatus,
    val downloadOrder: Int,
    @ColumnInfo(name = "currentBytes")
    val legacyCurrentBytes: Long = 0,
    @ColumnInfo(name = "totalBytes")
    val legacyTotalBytes: Long = 0,
    @ColumnInfo(name = "path")
    val legacyPath: String? = null,
    val licenseUrl: String? = null,
    val expirationDate: Long = 0,
    val offlineLicenseId: ByteArray? = null
) : OttVideo() {
    /**
     * This is the same stored column as downloadStatus, not a separate one.
     */
    val legacyStatus: DownloadStatus
        get() = downloadStatus

    /**
     * Only COMPLETED counts, whatever the byte counts say.
     */
    val isCompleted: Boolean
        get() = downloadStatus == DownloadStatus.COMPLETED
}

/**
 * Percentage of the legacy download written so far, 0 while its size is unknown.
 */
val OfflineVideo.progress: Int
    get() = if (legacyTotalBytes > 0) (legacyCurrentBytes * 100 / legacyTotalBytes).toInt() else 0
