package tv.vhx.ui.item.action

import androidx.recyclerview.widget.DiffUtil

/**
 * A button stays the same row while it offers the same kind of action.
 */
object CTADiffCallback : DiffUtil.ItemCallback<CallToActionButton.State>() {

    /**
     * Only the class is compared, so a Purchase with other products stays the same row and is
     * rebound.
     */
    override fun areItemsTheSame(oldItem: CallToActionButton.State, newItem: CallToActionButton.State): Boolean =
        oldItem.callToAction::class == newItem.callToAction::class

    override fun areContentsTheSame(oldItem: CallToActionButton.State, newItem: CallToActionButton.State): Boolean =
        oldItem == newItem
}
