/*
 * Lets a Video be passed where an OttVideo is expected while keeping its LiveEvent alongside. Each
 * overridden property forwards to the wrapped video, and extractRealItem unwraps it back to that
 * video.
 */
package tv.vhx.api.models.live

import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.Metadata
import java.util.Date
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.video.Video

/**
 * A video of a live event, shown with its event; it reads and writes [video].
 */
class LiveEventVideo(val video: Video, val liveEvent: LiveEvent) : OttVideo(), MetadataHolder {
    /**
     * Setting a property here writes through to the wrapped Video, so the new id, title or
     * liveStatus shows on that same object wherever else it is held.
     */
    override var id: Long
        get() = video.id
        set(value) {
            video.id = value
        }
    override var title: String?
        get() = video.title
        set(value) {
            video.title = value
        }
    override var description: String?
        get() = video.description
        set(value) {
            video.description = value
        }
    override var liveStatus: LiveStatus?
        get() = video.liveStatus
        set(value) {
            video.liveStatus = value
        }
    override var scheduledAt: Date?
        get() = video.scheduledAt
        set(value) {
            video.scheduledAt = value
        }
    /**
     * These read from video each time, so they follow any later change to it.
     */
    override val url: String?
        get() = video.url
    override val metadata: Metadata?
        get() = video.metadata
    override val productIds: List<Long>?
        get() = video.productIds
    override val isFree: Boolean
        get() = video.isFree
    override val isLiveVideo: Boolean
        get() = video.isLiveVideo
    override val commentsEnabled: Boolean
        get() = video.commentsEnabled
    override val canonicalCollectionId: Long?
        get() = video.canonicalCollectionId
}
