package com.valrebex.player.ott.models.video

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.metadata.Metadata
import java.util.Date

/**
 * Filled by Gson; a field the API leaves out keeps its default here.
 */
open class OttVideo : Item {
    override var id: Long = 0
    override var title: String? = null
    override var description: String? = null
    override val url: String? = null
    open val metadata: Metadata? = null

    /**
     * The products that unlock this video; null when the API gave none.
     */
    open val productIds: List<Long>? = null

    /**
     * Whether everyone may watch the video, with no subscription or product.
     */
    @SerializedName("free")
    open val isFree: Boolean = false

    open val isLiveVideo: Boolean = false
    open var liveStatus: LiveStatus? = null

    /**
     * When a live video starts, if it is scheduled.
     */
    open var scheduledAt: Date? = null

    /**
     * Comments are on unless the API says otherwise.
     */
    open val commentsEnabled: Boolean = true

    /**
     * The collection the video belongs to first, as an episode belongs to its season.
     */
    open val canonicalCollectionId: Long? = null

    /**
     * Another name for [liveStatus]: it reads and writes the same value.
     */
    var status: LiveStatus?
        get() = liveStatus
        set(value) {
            liveStatus = value
        }
}
