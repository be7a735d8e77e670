package com.valrebex.player.ott.models.video

/**
 * Which video a live event is showing now, and whether it is live yet.
 */
data class LatestVideoLiveStatus(
    val latestVideoId: Long = 0,
    val liveStatus: LiveStatus? = null
)
