package tv.vhx.api.models.item

import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video

/**
 * The addresses of an item's images: the wide one lists show, and the square and vertical (2:3)
 * ones a collection may have.
 */
data class Thumbnail(
    val list: String? = null,
    val square: String? = null,
    val vertical: String? = null
)

/**
 * Unwraps the item first, so a LiveEventVideo yields its video's thumbnail. Item types not listed
 * here have none.
 */
private val Item.thumbnailOrNull: Thumbnail?
    get() = when (val item = extractRealItem()) {
        is Video -> item.thumbnail
        is Collection -> item.thumbnail
        is OTTProduct -> item.thumbnail
        is LiveEvent -> item.thumbnail
        else -> null
    }

/**
 * A missing thumbnail or missing address both give an empty string, never null.
 */
val Item.listThumbnailOrBlank: String
    get() = thumbnailOrNull?.list.orEmpty()

val Item.squareThumbnailOrBlank: String
    get() = thumbnailOrNull?.square.orEmpty()

/**
 * Same fallback as the list and square addresses.
 */
val Item.verticalThumbnailOrBlank: String
    get() = thumbnailOrNull?.vertical.orEmpty()
