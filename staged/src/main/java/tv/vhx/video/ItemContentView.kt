package tv.vhx.video

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.ui.item.listing.ItemDetailsAdapter
import tv.vhx.ui.item.listing.ItemsPagingAdapter

/**
 * The content of an item's screen: its details, then its paged items.
 */
class ItemContentView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    data class State(
        val detailsAdapter: ItemDetailsAdapter,
        val itemsAdapter: ItemsPagingAdapter,
        val hideDetails: Boolean,
    )

    private var state: State? = null

    fun setState(state: State) {
        if (state == this.state) return
        this.state = state
        adapter = if (state.hideDetails) state.itemsAdapter else ConcatAdapter(state.detailsAdapter, state.itemsAdapter)
    }
}
