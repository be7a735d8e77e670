/*
 * Builds the DeliveryParams for stream requests from this device: the short names of codecs it can
 * decode, its screen size taken as landscape, a 60 fps cap, and the model and OS release.
 */
package com.valrebex.player.core

import android.content.res.Resources
import android.media.MediaCodecList
import android.os.Build

object CodecHelper {

    private val codecsByMimeType = linkedMapOf(
        "video/avc" to "avc",
        "video/hevc" to "hevc",
        "video/x-vnd.on2.vp9" to "vp9",
        "video/av01" to "av1"
    )

    /**
     * What this device can play: the video codecs it decodes and the size of its screen.
     */
    fun inferDeliveryParams(): DeliveryParams {
        // Every MIME type any decoder lists, as a set for the lookup below.
        val decodedTypes = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .filterNot { it.isEncoder }
            .flatMap { it.supportedTypes.asList() }
            .toSet()
        val displayMetrics = Resources.getSystem().displayMetrics
        // Codecs keep the map's order, e.g. "avc,hevc,vp9"; a 1080×2400 screen gives height 1080,
        // width 2400 in either orientation.
        return DeliveryParams(
            codecs = codecsByMimeType.filterKeys { it in decodedTypes }.values.joinToString(","),
            maxHeight = minOf(displayMetrics.widthPixels, displayMetrics.heightPixels),
            maxWidth = maxOf(displayMetrics.widthPixels, displayMetrics.heightPixels),
            maxFps = 60,
            model = Build.MODEL,
            osVersion = Build.VERSION.RELEASE
        )
    }
}
