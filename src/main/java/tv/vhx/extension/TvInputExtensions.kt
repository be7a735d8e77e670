package tv.vhx.extension

import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.Fragment
import tv.vhx.R
import tv.vhx.databinding.DialogInputOttTvBinding
import tv.vhx.ui.subscription.TvIasActionView

/**
 * Opens the TV's full-screen input for [actionView] (its title, the kind of text it takes); when
 * the user is done typing, [onInput] gets the text. Back closes it without an answer.
 */
fun Fragment.openInputFor(actionView: TvIasActionView, onInput: (String) -> Unit) {
    // A fragment that is not attached has no context, and then no dialog opens.
    val context = context ?: return
    val binding = DialogInputOttTvBinding.inflate(layoutInflater)
    val dialog = AppCompatDialog(context, R.style.TvInputDialogTheme)
    binding.title.text = actionView.title
    binding.inputField.inputType = actionView.inputEditText.inputType
    binding.inputField.onBackPressedCallback = { dialog.dismiss() }
    binding.inputField.setOnEditorActionListener { field, actionId, _ ->
        if (actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_NULL) return@setOnEditorActionListener false
        // The dialog is dismissed first, so [onInput] runs after it has started closing.
        dialog.dismiss()
        onInput(field.text.toString())
        true
    }
    dialog.setContentView(binding.root)
    dialog.show()
    // Focus is requested after show, once the field is in a window.
    binding.inputField.requestFocus()
}
