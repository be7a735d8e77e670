package tv.vhx.ui.item.listing.header

import com.valrebex.player.ott.models.Item
import tv.vhx.ui.item.ItemContext

/**
 * The header row above a list of items.
 */
sealed class ItemsListHeader {
    /** The picked season of a series ([itemContext]'s item, under the series), which opens the season picker. */
    data class SelectionListHeader(val itemContext: ItemContext<*>) : ItemsListHeader()

    /** The items of [item], with the sort button unless [collapsed]. */
    data class SortListHeader(val item: Item, val collapsed: Boolean = false) : ItemsListHeader()

    /**
     * The up-next list has a fixed title and no action button.
     */
    object UpNextHeader : ItemsListHeader()
}
