package tv.vhx.api.analytics

import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.api.models.collection.Collection

/**
 * The value is sent as the "item_type" property of events.
 */
enum class AnalyticsItemType(val value: String) {
    Video("video"),
    Collection("collection");

    companion object {
        /**
         * Null for items that are neither a video nor a collection.
         */
        fun from(item: Item): AnalyticsItemType? = when (item) {
            is OttVideo -> Video
            is Collection -> Collection
            else -> null
        }
    }
}
