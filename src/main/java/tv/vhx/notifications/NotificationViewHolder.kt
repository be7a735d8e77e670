/*
 * Fills one Browse row with a prompt's title, message, button labels and button actions. The two
 * prompt managers in this package call bind from their startSession, and each button lambda they
 * pass ends the NotificationSession before acting on the choice.
 */
package tv.vhx.notifications

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.extension.onClick

/**
 * The Browse row that shows one prompt (app update, app review) with a positive and a negative
 * button.
 */
class NotificationViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val title: TextView = view.findViewById(R.id.notification_title)
    private val message: TextView = view.findViewById(R.id.notification_message)
    private val positiveButton: TextView = view.findViewById(R.id.notification_positive_button)
    private val negativeButton: TextView = view.findViewById(R.id.notification_negative_button)

    /**
     * The holder keeps no state of its own. Each call overwrites all four texts, so the row always
     * shows the prompt it was last bound to.
     */
    fun bind(title: String, message: String, positiveText: String, negativeText: String, onPositive: () -> Unit, onNegative: () -> Unit) {
        this.title.text = title
        this.message.text = message
        positiveButton.text = positiveText
        negativeButton.text = negativeText
        positiveButton.onClick { onPositive() }
        negativeButton.onClick { onNegative() }
    }
}
