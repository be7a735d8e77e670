package tv.vhx.dialog

import androidx.fragment.app.FragmentActivity
import tv.vhx.R
import tv.vhx.tv.home.OttDialog

/**
 * Tells a signed-in user of a brand without in-app sign-up that their subscription has expired.
 */
fun getSubscriptionExpiredDialog(): OttDialog =
    OttDialog.newInstance(R.string.subscription_expired_dialog_title_text, R.string.subscription_expired_dialog_message_text)
        .setPrimaryButton(R.string.general_ok_button)

/**
 * Asks whether to sign every other device out, to free a place for this one; the answer goes back
 * to [activity] as a concurrent-viewing result.
 */
fun showManageDevicesDialog(activity: FragmentActivity) {
    OttDialog.newInstanceForManageDevicesDialog().show(activity.supportFragmentManager)
}

/**
 * Tells that the session ended and the user has to sign in again. It cannot be dismissed: Sign out
 * runs [onSignOut], Learn more runs [onLearnMore].
 */
fun showSessionEndedDialog(activity: FragmentActivity, onSignOut: () -> Unit, onLearnMore: () -> Unit) {
    // The Learn more button is added on top of the shared Sign out dialog.
    sessionEndedDialog(onSignOut)
        .setSecondaryButton(R.string.general_learn_more_text, onLearnMore)
        .show(activity.supportFragmentManager)
}

/**
 * Tells that the service signed the user out; its only button runs [onSignOut].
 */
fun showForcedSignOutError(activity: FragmentActivity, onSignOut: () -> Unit) {
    // Same dialog as the session-ended one but with Sign out as its only button.
    sessionEndedDialog(onSignOut).show(activity.supportFragmentManager)
}

/**
 * Shared by both session dialogs, so a change here changes both. isCancelable false leaves the
 * buttons as the way out.
 */
private fun sessionEndedDialog(onSignOut: () -> Unit): OttDialog =
    OttDialog.newInstance(R.string.session_ended_dialog_title_text, R.string.session_ended_dialog_message_text)
        .setPrimaryButton(R.string.settings_option_sign_out_text, action = onSignOut)
        .apply { isCancelable = false }
