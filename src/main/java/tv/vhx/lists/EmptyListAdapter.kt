/*
 * Adapter that always shows exactly one empty-state row, whose message depends on login and
 * subscription status. Each created holder gets a listener that forwards its sign-up and explore
 * presses to the lambdas passed in, which default to doing nothing.
 */
package tv.vhx.lists

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.controllers.UserController
import tv.vhx.extension.inflate

class EmptyListAdapter(
    private val onSignUpButtonClicked: () -> Unit = {},
    private val onExploreButtonClicked: () -> Unit = {}
) : RecyclerView.Adapter<EmptyListViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmptyListViewHolder {
        return EmptyListViewHolder(
            parent.inflate(R.layout.empty_list_layout),
            object : EmptyListViewHolder.ActionListener {
                override fun onSignUpButtonPressed() {
                    onSignUpButtonClicked()
                }

                override fun onExploreButtonPressed() {
                    onExploreButtonClicked()
                }
            }
        )
    }

    override fun onBindViewHolder(holder: EmptyListViewHolder, position: Int) {
        // Login is checked first, so logged-out users and subscribers get the same text, and only
        // logged-in non-subscribers see the not-subscribed message.
        val messageRes = when {
            !VHXApplication.preferences.isLoggedIn -> R.string.library_offline_empty_state_message_text
            !UserController.isSubscriber -> R.string.library_offline_not_subscribed_message_text
            else -> R.string.library_offline_empty_state_message_text
        }

        holder.bind(R.drawable.ic_offline, messageRes)
    }

    override fun getItemCount(): Int = 1
}
