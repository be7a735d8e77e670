/*
 * Carries one platform event of any type with whatever context the caller has. Each field but type
 * defaults to null, the event's name is the type's value, and its properties always list all ten
 * keys, null where unset.
 */
package tv.vhx.api.analytics.models

import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.ui.item.ContextParent

data class AnalyticsPlatformEvent(
    val type: PlatformEventType,
    val screen: Screen? = null,
    val itemId: Long? = null,
    val itemType: AnalyticsItemType? = null,
    val contextParent: ContextParent? = null,
    val indexOnRow: Int? = null,
    val numberOfItemsOnRow: Int? = null,
    val videoTitle: String? = null,
    val collectionTitle: String? = null,
    val searchQuery: String? = null,
    val productId: Long? = null
) : AnalyticsEvent() {

    override val name: String
        get() = type.value

    /**
     * Prefers the Segment name and falls back to the Big Picture one: LOGIN gives "Login", NONE
     * gives "none".
     */
    val screenName: String?
        get() = screen?.let { it.segmentValue ?: it.vxValue }

    /**
     * collection_id is the context parent's id, and null when there is no parent.
     */
    override val properties: Map<String, Any?>
        get() = mapOf(
            "screen" to screenName,
            "item_id" to itemId,
            "item_type" to itemType?.value,
            "collection_id" to contextParent?.id,
            "index_on_row" to indexOnRow,
            "number_of_items_on_row" to numberOfItemsOnRow,
            "video_title" to videoTitle,
            "collection_title" to collectionTitle,
            "search_query" to searchQuery,
            "product_id" to productId
        )
}
