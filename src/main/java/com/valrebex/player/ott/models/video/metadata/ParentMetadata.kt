package com.valrebex.player.ott.models.video.metadata

/**
 * The collection a video is shown under, as the player names it.
 */
data class ParentMetadata(val id: Long, val title: String?)
