/*
 * Shows a product's purchase section as two fixed rows once productAccessInfo is set: position 0
 * is the product as a header item, and position 1 holds its purchase details. Layout resources
 * serve as view types, so onCreateViewHolder inflates the type it is given and picks the holder
 * from it, and taps go out through the two callbacks.
 */
package tv.vhx.ui.product.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.ui.access.ProductAccessInfo
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.product.adapter.viewholder.PurchaseSectionViewHolder
import tv.vhx.ui.product.adapter.viewholder.PurchaseType

/**
 * A product's purchase section: the product with its item count, then its purchase options.
 */
class PurchaseSectionAdapter(
    private val onItemSelected: (ItemContext<*>) -> Unit,
    private val onPurchaseOptionSelected: (PurchaseType, ProductAccessInfo) -> Unit,
) : RecyclerView.Adapter<PurchaseSectionViewHolder>() {

    var productAccessInfo: ProductAccessInfo? = null
        set(value) {
            field = value
            // Every change redraws the whole section, since both rows are built from the one info.
            notifyDataSetChanged()
        }

    /**
     * Null info gives no rows at all; any info gives exactly two.
     */
    override fun getItemCount(): Int = if (productAccessInfo == null) 0 else 2

    override fun getItemViewType(position: Int): Int =
        if (position == 0) R.layout.phone_collection_item_layout else R.layout.purchase_details_view

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PurchaseSectionViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return if (viewType == R.layout.phone_collection_item_layout) {
            PurchaseSectionViewHolder.ItemViewHolder(view, onItemSelected)
        } else {
            PurchaseSectionViewHolder.PurchaseDetailsViewHolder(view, onPurchaseOptionSelected)
        }
    }

    override fun onBindViewHolder(holder: PurchaseSectionViewHolder, position: Int) {
        val info = productAccessInfo ?: return
        when (holder) {
            is PurchaseSectionViewHolder.ItemViewHolder -> holder.bind(info, isHeader = true)
            is PurchaseSectionViewHolder.PurchaseDetailsViewHolder -> holder.bind(info)
            is PurchaseSectionViewHolder.MoreOptionsViewHolder -> holder.bind(position)
        }
    }
}
