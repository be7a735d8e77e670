/*
 * Turns paged items into RecyclerView rows, with an optional header row put in front by
 * insertListHeader and each item wrapped with its parent by toListItemPagingData. The view type is
 * the layout resource itself, so onCreateViewHolder inflates it directly and picks the holder from
 * it. Header taps and item actions both reach onAction wrapped as ItemsListAction. Changing
 * viewType rebuilds every row, since holders keep the thumbnail type they were built with.
 */
package tv.vhx.ui.item.listing

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.paging.PagingData
import androidx.paging.PagingDataAdapter
import androidx.paging.insertHeaderItem
import androidx.paging.map
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import tv.vhx.R
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.getFormattedItemsText
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.extension.onClick
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.listing.header.ItemsListHeader

/**
 * The paged items of a list, under their header, as rows or grid cells ([viewType]).
 */
class ItemsPagingAdapter(
    private val onAction: (ItemsListAction) -> Unit,
) : PagingDataAdapter<ItemsPagingAdapter.ListItem, RecyclerView.ViewHolder>(ListItemDiffCallback) {

    sealed class ListItem {
        data class Header(val header: ItemsListHeader) : ListItem()
        data class Entry(val itemContext: ItemContext<*>) : ListItem()
    }

    var viewType: ItemViewType = ItemViewType.Row
        set(value) {
            field = value
            // A full refresh is needed because every entry row's layout and thumbnail type depend
            // on this value, and existing holders keep the thumbnail type given at creation.
            notifyDataSetChanged()
        }

    /**
     * peek reads the row without making the pager load around it; a placeholder not loaded yet
     * (null) falls to the entry layouts.
     */
    override fun getItemViewType(position: Int): Int = when (peek(position)) {
        is ListItem.Header -> R.layout.items_list_header
        else -> if (viewType is ItemViewType.Cell) R.layout.item_grid_cell else R.layout.phone_collection_item_layout
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return when (viewType) {
            R.layout.items_list_header -> HeaderViewHolder(view)
            else -> VHXListItemHolder(
                view,
                thumbnailType = (this.viewType as? ItemViewType.Cell)?.thumbnailType
                    ?: tv.vhx.api.models.collection.ThumbnailType.DEFAULT
            ).apply { onItemActionCallback = { onAction(ItemsListAction.ListItemAction(it)) } }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val listItem = getItem(position)) {
            is ListItem.Header -> (holder as HeaderViewHolder).bind(listItem.header)
            is ListItem.Entry -> (holder as VHXListItemHolder).bind(listItem.itemContext)
            // A placeholder not loaded yet is left unbound until its data arrives.
            null -> Unit
        }
    }

    private inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title = view.findViewById<TextView>(R.id.title_text)
        private val action = view.findViewById<TextView>(R.id.header_action_button)

        fun bind(header: ItemsListHeader) {
            title.text = when (header) {
                is ItemsListHeader.SelectionListHeader -> header.itemContext.item.title
                is ItemsListHeader.SortListHeader -> (header.item as? Collection)?.getFormattedItemsText() ?: header.item.title
                ItemsListHeader.UpNextHeader -> itemView.context.getString(R.string.items_list_up_next_text)
            }
            // The button shows for a season picker header, and for a sort header only while it is
            // not collapsed; the up next header never has one.
            action.isVisible = header is ItemsListHeader.SelectionListHeader ||
                (header is ItemsListHeader.SortListHeader && !header.collapsed)
            action.setText(
                if (header is ItemsListHeader.SelectionListHeader) R.string.items_list_change_season_button
                else R.string.items_list_sort_button
            )
            action.onClick { onAction(ItemsListAction.HeaderAction(header)) }
        }
    }

    private object ListItemDiffCallback : DiffUtil.ItemCallback<ListItem>() {
        /**
         * Entries match by item id and class together, so a video and a collection sharing an id
         * are still different rows; headers match only when equal.
         */
        override fun areItemsTheSame(oldItem: ListItem, newItem: ListItem): Boolean = when {
            oldItem is ListItem.Entry && newItem is ListItem.Entry ->
                oldItem.itemContext.item.id == newItem.itemContext.item.id &&
                    oldItem.itemContext.item.javaClass == newItem.itemContext.item.javaClass
            else -> oldItem == newItem
        }

        /**
         * Uses ListItem's data class equality, which compares the header or item context each one
         * holds.
         */
        override fun areContentsTheSame(oldItem: ListItem, newItem: ListItem): Boolean = oldItem == newItem
    }
}

/** Each item as a list entry reached from [parent]. */
fun PagingData<Item>.toListItemPagingData(parent: ContextParent?): PagingData<ItemsPagingAdapter.ListItem> =
    map { ItemsPagingAdapter.ListItem.Entry(ItemContext(it, parent)) }

/**
 * A null header leaves the paging data unchanged; otherwise the header row goes before the first
 * item.
 */
fun PagingData<ItemsPagingAdapter.ListItem>.insertListHeader(header: ItemsListHeader?): PagingData<ItemsPagingAdapter.ListItem> =
    header?.let { insertHeaderItem(item = ItemsPagingAdapter.ListItem.Header(it)) } ?: this
