package tv.vhx.dialog

import androidx.fragment.app.Fragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.tv.home.OttDialog

/**
 * Makes [dialogFragment] ask whether to delete the account: Delete runs [onDeleteAccount] and
 * keeps the dialog up for the deletion's progress; No thanks runs [onNoThanks].
 */
fun showTvConfirmAccountDeletionDialog(dialogFragment: OttDialog, onDeleteAccount: () -> Unit, onNoThanks: () -> Unit) {
    // Only sets up dialogFragment; showing it is left to the caller.
    dialogFragment
        .setTitle(R.string.delete_account_title_text)
        .setMessage(R.string.delete_account_message_text)
        .setPrimaryButton(R.string.delete_account_button, dismissAfterClick = false, action = onDeleteAccount)
        .setSecondaryButton(R.string.delete_account_no_thanks_button, onNoThanks)
}

/**
 * Tells that the account is deleted; [onDismiss] runs however the message is closed. Callable
 * from any thread: the message is shown on the main thread.
 */
fun showTvAccountDeletedDialog(fragment: Fragment, onDismiss: () -> Unit) = onMainThread {
    // Checked when the posted block runs, so a fragment removed after the call gets no dialog and
    // onDismiss never runs.
    if (!fragment.isAdded) return@onMainThread
    OttDialog.newInstance(R.string.delete_account_deleted_title_text, R.string.delete_account_deleted_message_text)
        .setPrimaryButton(R.string.general_ok_button)
        .setOnDismissListener { onDismiss() }
        .show(fragment.childFragmentManager)
}

/**
 * Tells that the account could not be deleted. Callable from any thread.
 */
fun showTvSomethingWentWrongDialog(fragment: Fragment) = onMainThread {
    // Checked when the posted block runs; a fragment removed by then gets no dialog.
    if (!fragment.isAdded) return@onMainThread
    OttDialog.newInstance(R.string.general_something_went_wrong_title_text, R.string.delete_account_error_text)
        .setPrimaryButton(R.string.general_ok_button)
        .show(fragment.childFragmentManager)
}

/**
 * post queues the block even on the main thread, so it runs after the current work, never inline.
 */
private fun onMainThread(block: () -> Unit) {
    VHXApplication.uiHandler.post(block)
}
