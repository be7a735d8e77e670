/*
 * Holds one CallToActionButton as a RecyclerView row's whole view.
 */
package tv.vhx.ui.item.action

import androidx.recyclerview.widget.RecyclerView

class CallToActionViewHolder(val button: CallToActionButton) : RecyclerView.ViewHolder(button)
