/*
 * Fills an empty-state row in a recycler list with an icon tinted to the theme's primary text
 * color, a title, and two buttons. The buttons' text, visibility and click targets are worked out
 * from login state, subscription state, unsent receipt data and branding flags, all read fresh on
 * every bind call. Clicks go only to the ActionListener given at construction, so the host decides
 * what exploring or signing up means.
 */
package tv.vhx.lists

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.controllers.UserController
import tv.vhx.util.Branded
import tv.vhx.extension.onClick
import tv.vhx.util.ui.theme.ThemeManager

class EmptyListViewHolder(view: View, private val actionListener: ActionListener): RecyclerView.ViewHolder(view) {

    interface ActionListener {
        fun onExploreButtonPressed()
        fun onSignUpButtonPressed()
    }

    fun bind(@DrawableRes iconRes: Int, @StringRes titleRes: Int) {
        itemView.apply {
            val isLoggedIn = VHXApplication.preferences.isLoggedIn

            findViewById<ImageView>(R.id.empty_icon).apply {
                setImageDrawable(ThemeManager.getTintedDrawable(context, iconRes, ThemeManager.getAttributeColor(context, R.attr.primaryTextColor)))
            }

            findViewById<TextView>(R.id.title_text).setText(titleRes)

            findViewById<TextView>(R.id.start_exploring_button).apply {
                val isSubscriber = UserController.isSubscriber
                // Hiding only changes visibility; the label and click handler below are still set
                // for subscribers.
                visibility = if (isSubscriber) View.GONE else View.VISIBLE

                val receiptData = VHXApplication.preferences.unsentReceiptData

                // The first matching branch wins, so receipt data beats login state: a logged-out
                // user with a pending receipt sees the pending label, not the explore label.
                val textRes: Int = when {
                    receiptData?.isPending == true -> R.string.subscription_tvod_purchase_pending_button
                    receiptData != null -> R.string.subscription_resume_registration_button
                    !isLoggedIn -> R.string.library_empty_state_explore_button
                    Branded.isFree -> R.string.subscription_start_create_account_button_avod
                    Branded.freeTrial -> R.string.subscription_create_account_button_free_trial
                    else -> R.string.subscription_subscribe_button
                }

                text = resources.getString(textRes)

                // The listener is picked from the chosen string, so only the logged-out,
                // no-receipt case goes to explore; every other label, pending purchase included,
                // goes to sign-up.
                if (textRes == R.string.library_empty_state_explore_button) {
                    onClick { actionListener.onExploreButtonPressed() }
                } else {
                    onClick { actionListener.onSignUpButtonPressed() }
                }
            }

            findViewById<TextView>(R.id.sign_in_no_items_button).apply {
                // Only the wording changes with disableSignUp; the click still calls
                // onSignUpButtonPressed.
                val signInText = if (Branded.disableSignUp) {
                    resources.getString(R.string.library_empty_state_sign_in_text_sign_in_only)
                } else {
                    resources.getString(R.string.library_empty_state_sign_in_text)
                }

                text = signInText
                visibility = if (isLoggedIn) View.GONE else View.VISIBLE

                onClick { actionListener.onSignUpButtonPressed() }
            }
        }
    }

}
