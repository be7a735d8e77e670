/*
 * Shows at most one ItemDetailsView row, at position 0, present only while a state is set; setting
 * the state sends the matching insert, remove or change notification.
 */
package tv.vhx.ui.item.listing

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.ui.item.ItemDetailsView

/**
 * The one row of an item's details above its list; empty until a state is given.
 */
class ItemDetailsAdapter : RecyclerView.Adapter<ItemDetailsAdapter.ViewHolder>() {

    class ViewHolder(val view: ItemDetailsView) : RecyclerView.ViewHolder(view)

    var state: ItemDetailsView.State? = null
        set(value) {
            val hadState = field != null
            field = value
            // Null to null sends nothing; going from one state to another rebinds row 0 rather
            // than removing and reinserting it.
            when {
                value == null && hadState -> notifyItemRemoved(0)
                value != null && !hadState -> notifyItemInserted(0)
                value != null -> notifyItemChanged(0)
            }
        }

    override fun getItemCount(): Int = if (state == null) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemDetailsView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        })

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        state?.let { holder.view.setState(it) }
    }
}
