package tv.vhx.api.models.video.playstate

/**
 * Where a user stopped in a video; [timestamp] (epoch ms) tells which of two states is newer.
 */
data class PlayState(
    val videoId: Long = 0,
    val timecode: Long = 0,
    val duration: Long? = null,
    val timestamp: Long = System.currentTimeMillis()
)
