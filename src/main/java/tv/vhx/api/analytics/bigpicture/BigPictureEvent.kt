/*
 * Defines the events sent to Big Picture. Each subclass fixes the event name and maps its fields
 * to snake_case property keys, giving screens as their vxValue and item and collection types as
 * their value strings.
 */
package tv.vhx.api.analytics.bigpicture

import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.analytics.models.AnalyticsEvent

/**
 * The events of the Big Picture (VX) analytics, named and valued as it names them.
 */
sealed class BigPictureEvent(override val name: String) : AnalyticsEvent() {

    /**
     * Events with no fields, such as AppClosed, report no properties.
     */
    override val properties: Map<String, Any?>
        get() = emptyMap()

    data class AppOpened(val deepLink: String?) : BigPictureEvent("app_opened") {
        override val properties: Map<String, Any?>
            get() = mapOf("deep_link" to deepLink)
    }

    data object AppClosed : BigPictureEvent("app_closed")

    data class CollectionItemSelected(
        val isFeatured: Boolean,
        val collectionId: Long,
        val collectionType: VxCollectionType,
        val itemId: Long,
        val itemPosition: Int?,
        val totalItems: Int?,
        val itemType: AnalyticsItemType,
        val displayedFrom: Screen
    ) : BigPictureEvent("collection_item_selected") {
        /**
         * VIDEO_MOBILE and VIDEO_TV_DETAIL both report displayed_from as "video", so the two
         * screens are not told apart here.
         */
        override val properties: Map<String, Any?>
            get() = mapOf(
                "is_featured" to isFeatured,
                "collection_id" to collectionId,
                "collection_type" to collectionType.value,
                "item_id" to itemId,
                "item_position" to itemPosition,
                "total_items" to totalItems,
                "item_type" to itemType.value,
                "displayed_from" to displayedFrom.vxValue
            )
    }
}
