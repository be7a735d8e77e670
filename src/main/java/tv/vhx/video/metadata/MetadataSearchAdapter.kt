/*
 * Shows paged search results as list rows and, when asked, one extra loading row after the last
 * result. The paged list's own count stays the number of results, and getItemCount adds the
 * loading row on top of it. Each view type is picked by comparing the position with that count, so
 * the loading row is always the last position. showLoadingItem and hideLoadingItem flip the flag
 * and notify an insert or removal at the index just past the results.
 */
package tv.vhx.video.metadata

import android.view.ViewGroup
import androidx.paging.LoadState
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import tv.vhx.R
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.extension.inflate
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.adapters.pagination.DefaultLoadStateAdapter

/**
 * The rows of a metadata search's results, and a loading row under them while the next page loads.
 */
@Suppress("DEPRECATION")
class MetadataSearchAdapter(
    private val onAction: (VHXListItemHolder.ListItemAction) -> Unit
) : PagedListAdapter<ItemContext<Item>, RecyclerView.ViewHolder>(DiffCallback) {

    /**
     * Two entries are the same row only when both the item id and the item's runtime class match,
     * so items of different kinds that share an id are kept apart; contents compare the whole
     * ItemContext with equals.
     */
    private object DiffCallback : DiffUtil.ItemCallback<ItemContext<Item>>() {
        override fun areItemsTheSame(oldItem: ItemContext<Item>, newItem: ItemContext<Item>): Boolean =
            oldItem.item.id == newItem.item.id && oldItem.item.javaClass == newItem.item.javaClass

        override fun areContentsTheSame(oldItem: ItemContext<Item>, newItem: ItemContext<Item>): Boolean = oldItem == newItem
    }

    private var showsLoadingItem = false

    private val resultCount: Int
        get() = super.getItemCount()

    /**
     * Repeat calls are ignored, so the row is inserted only once, at index resultCount; with 20
     * results that is position 20.
     */
    fun showLoadingItem() {
        if (showsLoadingItem) return
        showsLoadingItem = true
        notifyItemInserted(resultCount)
    }

    /**
     * With no loading row shown this does nothing; otherwise the row is removed from index
     * resultCount, the index just past the results.
     */
    fun hideLoadingItem() {
        if (!showsLoadingItem) return
        showsLoadingItem = false
        notifyItemRemoved(resultCount)
    }

    override fun getItemCount(): Int = resultCount + if (showsLoadingItem) 1 else 0

    /**
     * Layout resource ids serve as view types, and any position at or past the result count is the
     * loading row.
     */
    override fun getItemViewType(position: Int): Int =
        if (position < resultCount) R.layout.phone_collection_item_layout else R.layout.item_load_state

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        R.layout.phone_collection_item_layout -> VHXListItemHolder(parent.inflate(viewType)).apply { onItemActionCallback = onAction }
        else -> DefaultLoadStateAdapter.LoadStateViewHolder(parent.inflate(viewType))
    }

    /**
     * A result row whose item getItem returns as null is left unbound; the loading row always
     * shows the Loading state.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is VHXListItemHolder -> getItem(position)?.let(holder::bind)
            is DefaultLoadStateAdapter.LoadStateViewHolder -> holder.bind(LoadState.Loading)
        }
    }
}
