/*
 * Fills a Leanback image card from an item. bind sizes the image from the card height and the
 * thumbnail's aspect ratio, loads the matching thumbnail, picks the card layout and sets or clears
 * the lock badge. clear removes the image and badge when the presenter unbinds the view.
 */
package tv.vhx.tv.presenter

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import androidx.leanback.widget.ImageCardView
import tv.vhx.R
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.item.isLocked
import tv.vhx.api.models.item.listThumbnailOrBlank
import tv.vhx.api.models.item.squareThumbnailOrBlank
import tv.vhx.api.models.item.verticalThumbnailOrBlank
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.imaging.loadImage

/**
 * A card for an item: its thumbnail in the shape of [ThumbnailType], a lock badge when the user may
 * not watch it, and, when asked, its title and description under the image.
 */
class ItemCardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageCardView(context, attrs) {

    fun bind(itemContext: ItemContext<*>, thumbnailType: ThumbnailType, showInfo: Boolean) {
        val item = itemContext.item
        val height = resources.getDimensionPixelSize(R.dimen.tv_card_height)
        // The width is the height times the ratio, truncated: a height of 200 with a ratio of 1.5
        // gives 300×200.
        setMainImageDimensions((height * thumbnailType.aspectRatio).toInt(), height)
        mainImageView.loadImage(
            when (thumbnailType) {
                ThumbnailType.DEFAULT -> item.listThumbnailOrBlank
                ThumbnailType.SQUARE -> item.squareThumbnailOrBlank
                ThumbnailType.VERTICAL -> item.verticalThumbnailOrBlank
            }
        )
        // The title and description are set either way; the main-only card just does not show
        // them.
        cardType = if (showInfo) CARD_TYPE_INFO_UNDER_WITH_EXTRA else CARD_TYPE_MAIN_ONLY
        titleText = item.title
        contentText = item.description
        // Set to null when the item is not locked, because card views are reused.
        badgeImage = if (itemContext.isLocked()) ContextCompat.getDrawable(context, R.drawable.lock_overlay) else null
    }

    fun clear() {
        mainImage = null
        badgeImage = null
    }
}
