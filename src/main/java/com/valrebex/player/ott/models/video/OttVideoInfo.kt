package com.valrebex.player.ott.models.video

import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.response.DeliveryResponse
import tv.vhx.api.models.video.playstate.PlayState

/**
 * What the player needs to start a video: the video, its playable streams and where the user
 * stopped in it, if known.
 */
data class OttVideoInfo(
    val video: OttVideo,
    val delivery: DeliveryResponse,
    val playState: PlayState? = null
) : Item {
    /**
     * Item members read through to [video], so later changes to its title or description show
     * here.
     */
    override val id: Long
        get() = video.id
    override val title: String?
        get() = video.title
    override val description: String?
        get() = video.description
    override val url: String?
        get() = video.url

    val isLiveVideo: Boolean
        get() = video.isLiveVideo
}
