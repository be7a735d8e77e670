package tv.vhx.api.models.live

import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.item.Thumbnail
import tv.vhx.api.models.video.Video

/**
 * When latestVideo is null, getLiveInfo also returns null, even for an ongoing event.
 */
data class LiveEvent(
    override val id: Long = 0,
    override val title: String? = null,
    override val description: String? = null,
    override val url: String? = null,
    val thumbnail: Thumbnail? = null,
    /**
     * The video the event shows now or last showed; its id changes as the event moves on.
     */
    val latestVideo: Video? = null
) : Item

/**
 * The live info of the event's latest video.
 */
fun LiveEvent.getLiveInfo(): LiveInfo? = latestVideo?.getLiveInfo()
