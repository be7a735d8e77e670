/*
 * Sets up a Leanback vertical grid with a small focus zoom and no focus dimmer. The column count
 * is set on creation; the top padding and the item spacing are applied to each grid view as it is
 * built.
 */
package tv.vhx.tv.presenter

import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.VerticalGridPresenter
import tv.vhx.R
import tv.vhx.api.models.collection.ThumbnailType

/**
 * A grid of [columnCount] columns that starts [topPadding] pixels down; square thumbnails sit
 * closer together than wide ones.
 */
class TvCustomTopPaddingGridPresenter(
    columnCount: Int,
    private val topPadding: Int,
    private val thumbnailType: ThumbnailType,
) : VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_SMALL, false) {

    init {
        numberOfColumns = columnCount
    }

    override fun initializeGridViewHolder(vh: ViewHolder) {
        super.initializeGridViewHolder(vh)
        val gridView = vh.gridView
        // Only the top padding is replaced; the other sides keep what the superclass set.
        gridView.setPadding(gridView.paddingLeft, topPadding, gridView.paddingRight, gridView.paddingBottom)
        // Square thumbnails get browse_item_padding and every other type gets margin_8dp.
        val spacing = gridView.resources.getDimensionPixelSize(
            if (thumbnailType == ThumbnailType.SQUARE) R.dimen.browse_item_padding else R.dimen.margin_8dp
        )
        gridView.setItemSpacing(spacing)
    }
}
