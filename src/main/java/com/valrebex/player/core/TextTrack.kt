package com.valrebex.player.core

/**
 * A subtitle or caption file of a video, in WebVTT.
 */
data class TextTrack(
    val id: Long = 0,
    val label: String? = null,
    val language: String? = null,
    val url: String? = null
)
