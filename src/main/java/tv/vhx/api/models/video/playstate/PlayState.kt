package tv.vhx.api.models.video.playstate

/**
 * Where a user stopped in a video; [timestamp] (epoch ms) tells which of two states is newer.
 */
data class PlayState(
    val videoId: Long = 0,
    val timecode: Long = 0,
    val duration: Long? = null,
    val timestamp: Long = System.currentTimeMillis()
) {
    /**
     * Watched to the end: at least [WATCHED_RATIO] of a known duration, as the API counts a video
     * finished.
     */
    val completed: Boolean
        get() = duration?.let { it > 0 && timecode >= it * WATCHED_RATIO } == true

    /**
     * For example, a 600-second video counts as completed from timecode 570. An unknown or zero
     * duration never does.
     */
    companion object {
        /**
         * Progress past this share of a video counts as watched to the end.
         */
        const val WATCHED_RATIO = 0.95
    }
}
