package tv.vhx.dialog

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import tv.vhx.R
import tv.vhx.util.ConnectivityHelper
import tv.vhx.util.connectivity.NoNetworkOverlayBaseFragment

/**
 * Shows [title] and [message] with an OK button; [onDismiss] runs however the dialog is closed.
 * Nothing is shown while the fragment is not attached.
 */
fun Fragment.showDialogMessage(title: CharSequence?, message: CharSequence?, onDismiss: () -> Unit) {
    // Detached, onDismiss never runs either.
    val context = context ?: return
    AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(R.string.general_ok_button, null)
        .setOnDismissListener { onDismiss() }
        .show()
}

/**
 * Tells that [fragment]'s content could not be loaded. Offline, a screen with a no-network overlay
 * shows that overlay; otherwise a dialog says so, and [onDismiss] runs when it is closed.
 */
fun showCouldNotLoadContentError(fragment: Fragment, onDismiss: () -> Unit) {
    // Only an offline screen with the overlay gets the overlay; any other fragment, or a connected
    // one, gets the dialog.
    if (fragment is NoNetworkOverlayBaseFragment && !ConnectivityHelper.hasNetworkAccess) {
        fragment.showNoNetworkOverlay()
        return
    }
    // A detached fragment shows nothing and onDismiss never runs. The dialog has a title but no
    // message.
    val context = fragment.context ?: return
    AlertDialog.Builder(context)
        .setTitle(R.string.general_content_load_title_error)
        .setPositiveButton(R.string.general_ok_button, null)
        .setOnDismissListener { onDismiss() }
        .show()
}
