/*
 * Connects Paging 3 to Leanback. An AsyncPagingDataDiffer holds the data, and its list updates are
 * passed on as ObjectAdapter notifications, so rows update item by item. Collectors pass each
 * PagingData to submitData. size and get read through the differ, and get is what triggers loading
 * further pages.
 */
package tv.vhx.tv.adapter

import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.SinglePresenterSelector
import androidx.paging.AsyncPagingDataDiffer
import androidx.paging.CombinedLoadStates
import androidx.paging.PagingData
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import kotlinx.coroutines.flow.Flow

/**
 * A Leanback adapter over paged data: reading an item near the end loads the next page.
 */
class PagingObjectAdapter<T : Any>(presenterSelector: PresenterSelector) : ObjectAdapter(presenterSelector) {

    constructor(presenter: Presenter) : this(SinglePresenterSelector(presenter))

    private val differ = AsyncPagingDataDiffer(
        diffCallback = object : DiffUtil.ItemCallback<T>() {
            // Both checks use equals, so an item whose contents change counts as a removal plus an
            // insertion rather than a change.
            override fun areItemsTheSame(oldItem: T, newItem: T): Boolean = oldItem == newItem

            override fun areContentsTheSame(oldItem: T, newItem: T): Boolean = oldItem == newItem
        },
        updateCallback = object : ListUpdateCallback {
            override fun onInserted(position: Int, count: Int) = notifyItemRangeInserted(position, count)

            override fun onRemoved(position: Int, count: Int) = notifyItemRangeRemoved(position, count)

            override fun onMoved(fromPosition: Int, toPosition: Int) = notifyItemMoved(fromPosition, toPosition)

            override fun onChanged(position: Int, count: Int, payload: Any?) = notifyItemRangeChanged(position, count, payload)
        }
    )

    /**
     * Lets a screen show progress or errors for refresh and for appends.
     */
    val loadStateFlow: Flow<CombinedLoadStates> = differ.loadStateFlow

    /** The items loaded so far. */
    val items: List<T>
        get() = differ.snapshot().items

    /**
     * Suspends while this PagingData is current, so call it from a coroutine that is cancelled
     * with the screen.
     */
    suspend fun submitData(pagingData: PagingData<T>) = differ.submitData(pagingData)

    override fun size(): Int = differ.itemCount

    /**
     * Going through the differ tells it which position was read, and reading near the end makes it
     * load the next page.
     */
    override fun get(position: Int): Any? = differ.getItem(position)
}
