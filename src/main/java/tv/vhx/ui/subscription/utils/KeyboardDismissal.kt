package tv.vhx.ui.subscription.utils

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import tv.vhx.extension.hideKeyboard

/**
 * A touch on this view outside [editTexts] takes the focus from them and hides the keyboard.
 */
@SuppressLint("ClickableViewAccessibility")
fun View.dismissKeyboardOnTouchFor(editTexts: List<EditText?>) {
    // Returning false lets the view still handle the touch, for example as a click.
    setOnTouchListener { _, event ->
        if (event.action == MotionEvent.ACTION_DOWN) {
            // Null entries are skipped, so views not yet bound can be listed.
            editTexts.filterNotNull().filter { it.hasFocus() }.forEach {
                it.clearFocus()
                it.hideKeyboard()
            }
        }
        false
    }
}

@JvmName("dismissKeyboardOnTouchOf")
fun dismissKeyboardOnTouchFor(view: View, editTexts: List<EditText?>) = view.dismissKeyboardOnTouchFor(editTexts)
