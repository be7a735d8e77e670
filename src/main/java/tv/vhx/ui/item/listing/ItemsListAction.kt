/*
 * Wraps a header tap or a list item's action so one callback receives both.
 */
package tv.vhx.ui.item.listing

import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.ui.item.listing.header.ItemsListHeader

sealed class ItemsListAction {
    class HeaderAction(val header: ItemsListHeader) : ItemsListAction()
    class ListItemAction(val listItemAction: VHXListItemHolder.ListItemAction) : ItemsListAction()
}
