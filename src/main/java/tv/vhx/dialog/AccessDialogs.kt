package tv.vhx.dialog

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import tv.vhx.R

/**
 * Asks the user to go on with a restored purchase; [onAccept] runs on OK, Cancel just closes.
 */
fun Fragment.showRestoreMessage(title: CharSequence?, message: CharSequence?, onAccept: () -> Unit) {
    // With no context (fragment not attached) nothing is shown and onAccept never runs.
    val context = context ?: return
    AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(R.string.general_ok_button) { _, _ -> onAccept() }
        .setNegativeButton(R.string.general_cancel_button, null)
        .show()
}

/**
 * Tells that the store sent no plans; [onAccept] runs however the dialog is closed.
 */
fun Fragment.showStoreUnavailableError(onAccept: () -> Unit) {
    // When the fragment is detached nothing is shown, so onAccept never runs.
    showDialogMessage(getString(R.string.subscription_store_unavailable_title_error), getString(R.string.subscription_store_unavailable_message_error), onAccept)
}

/**
 * Tells that the e-mail and password did not sign in, offering to reset the password
 * ([onResetPassword]) or to try again.
 */
fun Fragment.showPasswordRecoveryDialog(onResetPassword: () -> Unit) {
    val context = context ?: return
    // Try again only closes the dialog; onResetPassword runs on the negative button alone.
    AlertDialog.Builder(context)
        .setTitle(R.string.subscription_sign_in_dialog_wrong_password_title_error)
        .setMessage(R.string.subscription_sign_in_dialog_wrong_password_message_error)
        .setPositiveButton(R.string.general_try_again_button, null)
        .setNegativeButton(R.string.subscription_sign_in_forgot_password_button) { _, _ -> onResetPassword() }
        .show()
}

/**
 * Tells that the service refused the new account (its e-mail is taken); [onTryAgain] runs on Try
 * again, [onSignIn] on Sign in.
 */
fun Fragment.showNewAccountError(onTryAgain: () -> Unit, onSignIn: () -> Unit) {
    val context = context ?: return
    // Sign in is the positive button and Try again the negative, the reverse of the parameter
    // order.
    AlertDialog.Builder(context)
        .setTitle(R.string.subscription_sign_up_dialog_email_already_subscribed_title_text)
        .setMessage(R.string.subscription_sign_up_dialog_email_already_subscribed_message_text)
        .setPositiveButton(R.string.subscription_sign_in_button) { _, _ -> onSignIn() }
        .setNegativeButton(R.string.general_try_again_button) { _, _ -> onTryAgain() }
        .show()
}

/**
 * Tells that the e-mail or password typed is not valid; [onDismiss] runs however it is closed.
 */
fun Fragment.showInvalidLoginInputError(onDismiss: () -> Unit) {
    // Detached, nothing is shown and onDismiss never runs.
    showDialogMessage(getString(R.string.registration_invalid_input_title_error), getString(R.string.registration_invalid_input_message_error), onDismiss)
}

/**
 * Takes onSignIn before onTryAgain, the reverse of showNewAccountError; swapping them here would
 * swap the buttons.
 */
fun showEmailAlreadyRegisteredMessage(fragment: Fragment, onSignIn: () -> Unit, onTryAgain: () -> Unit) {
    fragment.showNewAccountError(onTryAgain, onSignIn)
}

/**
 * Nothing runs on dismiss, and nothing is shown while the fragment is detached.
 */
fun showNewAccountNetworkError(fragment: Fragment) {
    fragment.showDialogMessage(
        fragment.getString(R.string.subscription_sign_up_network_title_error),
        fragment.getString(R.string.general_no_connection_error)
    ) {}
}
