package tv.vhx.api.models.video

import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.item.Thumbnail
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.live.LiveEventVideo

/**
 * A video of the site's catalogue.
 */
open class Video : OttVideo(), MetadataHolder, Cloneable {
    /**
     * Zero seconds when the API gives no duration, never null.
     */
    val duration: Duration = Duration(0)

    /**
     * HTML, as the site's editors write it.
     */
    val shortDescription: String? = null
    /**
     * Mutable so that toTemporaryVideo can fill it on the copy.
     */
    var thumbnail: Thumbnail? = null

    /**
     * The live event this video was streamed in, if any.
     */
    var liveEventId: Long? = null

    /**
     * A copy of this video, as its live event holds it, to show before the video itself is
     * fetched: what the video lacks comes from the event.
     */
    fun toTemporaryVideo(liveEvent: LiveEvent): Video = (clone() as Video).also {
        // Each field keeps the video's own value and takes the event's only when the video's is
        // null.
        it.title = title ?: liveEvent.title
        it.description = description ?: liveEvent.description
        it.thumbnail = thumbnail ?: liveEvent.thumbnail
        // Always replaced with this event's id, even if one was already set.
        it.liveEventId = liveEvent.id
    }
}

/**
 * Whether this is the video its live event shows now or next: the event's latest video when the
 * event is known, else a live video that has not ended.
 */
fun OttVideo.isLiveEventLatest(): Boolean =
    if (this is LiveEventVideo) liveEvent.latestVideo?.id == id else isLiveVideo && liveStatus != LiveStatus.ENDED
