package com.valrebex.player.core

import com.google.gson.annotations.SerializedName

/**
 * A subtitle or caption file of a video, in WebVTT.
 */
data class TextTrack(
    val id: Long = 0,
    val label: String? = null,
    @SerializedName("language")
    val languageCode: String? = null,
    val url: String? = null
)
