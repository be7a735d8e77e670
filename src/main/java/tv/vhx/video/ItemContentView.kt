package tv.vhx.video

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.ui.item.listing.ItemDetailsAdapter
import tv.vhx.ui.item.listing.ItemsPagingAdapter

/**
 * The content of an item's screen: its details, a section of its own (a product's purchase
 * options), then its paged items.
 */
class ItemContentView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    data class State(
        val detailsAdapter: ItemDetailsAdapter,
        val itemsAdapter: ItemsPagingAdapter,
        val hideDetails: Boolean,
        val sectionAdapter: RecyclerView.Adapter<*>? = null,
    )

    private var state: State? = null

    fun setState(state: State) {
        // An equal state (the same adapters and flag, by data-class equality) keeps the adapter as
        // set instead of swapping it in again.
        if (state == this.state) return
        this.state = state
        val adapters = listOfNotNull(state.detailsAdapter.takeUnless { state.hideDetails }, state.sectionAdapter, state.itemsAdapter)
        // With one adapter it is set directly; otherwise they are joined in the order details,
        // section, items.
        adapter = adapters.singleOrNull() ?: ConcatAdapter(adapters)
    }
}
