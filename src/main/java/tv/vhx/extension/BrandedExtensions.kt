package tv.vhx.extension

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.util.Branded

/**
 * The label of the sign-up entry: a free account, a free trial, or a plain new account.
 */
fun getSignUpLabel(branded: Branded): String = VHXApplication.getString(
    when {
        // isFree is checked first, so a free brand that also has freeTrial gets the free-account
        // label.
        branded.isFree -> R.string.subscription_start_create_account_button_avod
        branded.freeTrial -> R.string.subscription_create_account_button_free_trial
        else -> R.string.subscription_create_account_button
    }
)

/**
 * The label of the subscribe entry: the free trial when the brand offers one.
 */
fun getSubscribeLabel(branded: Branded): String = VHXApplication.getString(
    if (branded.freeTrial) R.string.subscription_create_account_button_free_trial else R.string.subscription_subscribe_button
)
