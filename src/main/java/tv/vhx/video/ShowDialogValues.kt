package tv.vhx.video

import tv.vhx.dialog.showDialogMessage

/**
 * Null means there is no dialog to show. Dismissing clears the model's value, so the dialog won't
 * reappear.
 */
internal fun showDialogValues(values: VideoDetailsFragment.State.DialogValues?, localContext: VideoDetailsFragment) {
    values ?: return

    val title = values.title
    val message = values.message

    localContext.showDialogMessage(
        title = title,
        message = message
    ) {
        localContext.model.dialogMessage.value = null
    }
}
