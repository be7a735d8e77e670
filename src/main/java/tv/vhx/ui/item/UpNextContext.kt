package tv.vhx.ui.item

/**
 * What "up next" follows from: the collection or product a video was opened from.
 */
data class UpNextContext(val id: Long, val type: UpNextType)

/**
 * [value] is the string form of the type, one per kind of [ContextParent].
 */
enum class UpNextType(val value: String) {
    Collection("collection"),
    Product("product")
}
