/*
 * Integer codes for download states: NONE is -1, QUEUED is 0, and the rest are distinct powers of
 * two from 1 to 64.
 */
package tv.vhx.api.models.video

object DownloadStatusConstants {
    const val CODE_NONE: Int = -1
    const val CODE_QUEUED: Int = 0
    const val CODE_STARTING: Int = 1
    const val CODE_IN_PROGRESS: Int = 2
    const val CODE_PAUSED: Int = 4
    const val CODE_COMPLETED: Int = 8
    const val CODE_FAILED: Int = 16
    const val CODE_STOPPED: Int = 32
    const val CODE_WAITING_CONNECTION: Int = 64
}
