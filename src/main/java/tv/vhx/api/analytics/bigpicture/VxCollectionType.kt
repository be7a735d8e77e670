/*
 * Names a collection's kind for Big Picture events; from() maps series and season parents to their
 * own kinds and every other parent to COLLECTION.
 */
package tv.vhx.api.analytics.bigpicture

import tv.vhx.ui.item.ContextParent

enum class VxCollectionType(val value: String) {
    SERIES("series"),
    SEASON("season"),
    COLLECTION("collection");

    companion object {
        fun from(parent: ContextParent): VxCollectionType = when (parent) {
            is ContextParent.Collection.Series -> SERIES
            is ContextParent.Collection.Season -> SEASON
            else -> COLLECTION
        }
    }
}
