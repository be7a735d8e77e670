/*
 * Shows a titled message dialog for the given values and does nothing when they are null.
 */
package tv.vhx.video

import tv.vhx.dialog.showDialogMessage

internal fun showDialogValues(values: VideoDetailsFragment.State.DialogValues?, fragment: VideoDetailsFragment) {
    values ?: return

    fragment.showDialogMessage(
        title = values.title,
        message = values.message
    ) {
        // The dialog's callback sets the model's dialogMessage back to null.
        fragment.model.dialogMessage.value = null
    }
}
