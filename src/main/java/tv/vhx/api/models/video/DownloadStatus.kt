package tv.vhx.api.models.video

import androidx.room.TypeConverter

/**
 * State of a download made by the legacy downloader, stored as its [DownloadStatusConstants] code.
 */
enum class DownloadStatus(val code: Int) {
    /**
     * These codes are what gets stored. Changing one makes existing rows read as another status,
     * or as NONE.
     */
    NONE(DownloadStatusConstants.CODE_NONE),
    QUEUED(DownloadStatusConstants.CODE_QUEUED),
    STARTING(DownloadStatusConstants.CODE_STARTING),
    IN_PROGRESS(DownloadStatusConstants.CODE_IN_PROGRESS),
    PAUSED(DownloadStatusConstants.CODE_PAUSED),
    COMPLETED(DownloadStatusConstants.CODE_COMPLETED),
    FAILED(DownloadStatusConstants.CODE_FAILED),
    STOPPED(DownloadStatusConstants.CODE_STOPPED),
    WAITING_CONNECTION(DownloadStatusConstants.CODE_WAITING_CONNECTION)
}

class DownloadStatusConverter {

    /**
     * The code is stored, not the name, so renaming a constant keeps old rows readable.
     */
    @TypeConverter
    fun toCode(status: DownloadStatus): Int = status.code

    /**
     * A code that no status has reads as [DownloadStatus.NONE].
     */
    @TypeConverter
    fun toStatus(code: Int): DownloadStatus = DownloadStatus.entries.firstOrNull { it.code == code } ?: DownloadStatus.NONE
}
