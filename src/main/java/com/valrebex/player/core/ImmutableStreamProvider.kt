package com.valrebex.player.core

import com.valrebex.player.ott.models.video.OttStream

/**
 * A stream known in advance, by its URL.
 */
class ImmutableStreamProvider(private val url: String) : StreamProvider() {

    /**
     * No method and no licence URL: the player sets no MIME type, so ExoPlayer infers it from the
     * URL, and adds no DRM.
     */
    override fun getStream(): OttStream = OttStream(url = url)

    /**
     * Never has ads.
     */
    override fun getAdsURL(): String? = null
}
