package com.valrebex.player.core

/**
 * What the device can play, sent with a delivery request so the API picks fitting streams.
 */
data class DeliveryParams(
    val codecs: String = "",
    val maxHeight: Int = 0,
    val maxWidth: Int? = null,
    val maxFps: Int = 0,
    val model: String? = null,
    val osVersion: String? = null
)
