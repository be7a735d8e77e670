package com.valrebex.player.ott.models.video

/**
 * One way to play a video: a DASH or HLS manifest, with the licence server of its DRM if it has one.
 */
data class OttStream(
    val method: String? = null,
    val url: String? = null,
    val drmLicenseUrl: String? = null
)
