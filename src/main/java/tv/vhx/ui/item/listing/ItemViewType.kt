package tv.vhx.ui.item.listing

import tv.vhx.api.models.collection.ThumbnailType

/**
 * How the items of a list are shown: as rows beside the details, or as grid cells.
 */
sealed class ItemViewType {
    object Row : ItemViewType()
    /**
     * Grid cells carry the thumbnail shape that their holders are created with.
     */
    data class Cell(val thumbnailType: ThumbnailType) : ItemViewType()
}
