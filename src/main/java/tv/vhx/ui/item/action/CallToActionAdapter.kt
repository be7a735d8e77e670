/*
 * Shows a list of call-to-action button states in a RecyclerView, with one CallToActionButton per
 * row and list updates diffed by CTADiffCallback.
 */
package tv.vhx.ui.item.action

import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter

class CallToActionAdapter :
    ListAdapter<CallToActionButton.State, CallToActionViewHolder>(CTADiffCallback) {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CallToActionViewHolder = CallToActionViewHolder(
        button = CallToActionButton(parent.context)
    )

    override fun onBindViewHolder(
        holder: CallToActionViewHolder,
        position: Int
    ) {
        // Rebinding keeps the holder's existing button and only swaps its state.
        holder.button.setState(getItem(position))
    }
}
