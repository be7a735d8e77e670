package tv.vhx.api.models.collection

import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.metadata.Metadata
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.item.Thumbnail
import tv.vhx.api.models.video.Duration

/**
 * A collection of the catalogue: a series, a season, a movie, a playlist or a category.
 */
class Collection(id: Long = 0, name: String? = null) : Item, MetadataHolder {
    override var id: Long = id
    /**
     * The constructor's name parameter becomes the title.
     */
    override var title: String? = name
    override val description: String? = null
    override val url: String? = null
    override val metadata: Metadata? = null
    var type: CollectionType? = null
    /**
     * Mutable so that systemCollection can set it after construction.
     */
    var itemsCount: Int = 0
    val thumbnail: Thumbnail? = null

    /**
     * How the collection's items are drawn; null for the default.
     */
    val thumbnailType: ThumbnailType? = null
    val trailerId: Long? = null

    /**
     * A movie's running time.
     */
    val duration: Duration? = null
}

/**
 * A collection without a thumbnail type draws its items as DEFAULT, which is 16:9.
 */
val Collection.thumbnailTypeOrDefault: ThumbnailType
    get() = thumbnailType ?: ThumbnailType.DEFAULT

/**
 * "1 item", "12 items".
 */
fun Collection.getFormattedItemsText(): String = VHXApplication.getString(
    if (itemsCount == 1) R.string.general_item_detail_item_singular_text else R.string.general_item_detail_item_plural_text,
    itemsCount
)

/**
 * One of the user's own lists shown as a collection (resume -1, my list -2, purchases -3).
 */
fun systemCollection(id: Long, itemsCount: Int, title: String? = null): Collection = Collection(id, title).also {
    // Only the count is set; type, thumbnail and the other fields stay null.
    it.itemsCount = itemsCount
}
