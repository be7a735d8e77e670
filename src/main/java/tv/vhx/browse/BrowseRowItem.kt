package tv.vhx.browse

import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.ui.item.ItemContext

/**
 * One cell of a Browse row.
 */
sealed class BrowseRowItem {
    /**
     * An item of the collection. Extras are wrapped in [ExtraRowItem] instead.
     */
    data class RowItem(val itemContext: ItemContext<Item>) : BrowseRowItem()
    data class ExtraRowItem(val itemContext: ItemContext<ExtraFile>) : BrowseRowItem()

    /** The last cell of a row whose collection holds more than the row shows; opens the collection. */
    data class SeeMoreRowItem(val collection: Collection) : BrowseRowItem()

    /** Stands for a collection whose items are empty or could not be loaded; opens the collection. */
    data class CollectionFallbackItem(val collection: Collection, val requestFocusForPlayer: Boolean) : BrowseRowItem()
}
