/*
 * Shows a non-draggable bottom sheet with one text input and a send button, driven by a State
 * whose callbacks receive text changes and send presses. The companion's show first removes any
 * sheet registered under TAG, then assigns the new sheet's state before committing the add.
 * onViewCreated wires the listeners and then calls render to fill the input from that state. The
 * sheet closes itself when the host pauses or when the keyboard goes from shown to hidden.
 */
package tv.vhx.comment

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import tv.vhx.R
import tv.vhx.databinding.CommentBoxLayoutBinding
import tv.vhx.extension.addOnTextChangedListener
import tv.vhx.extension.hideKeyboard
import tv.vhx.extension.onClick
import tv.vhx.util.ui.dialog.expand

class CommentBoxDialog : BottomSheetDialogFragment() {

    private var _binding: CommentBoxLayoutBinding? = null

    /**
     * Throws if read before onCreateView or after onDestroyView, because _binding is null outside
     * that window.
     */
    private val binding get() = _binding!!

    /**
     * Read by render in onViewCreated, so assigning it later changes nothing on screen until
     * render is called again.
     */
    var state: State = State()

    data class State(
        val text: CharSequence? = null,
        val hint: CharSequence? = "",
        val user: User = User(),
        val onTextChanged: (CharSequence?) -> Unit = {},
        val onSendButtonPressed: () -> Unit = {},
    ) {
        data class User(
            val name: String = "",
            val avatarUrl: String? = null
        )
    }

    companion object {
        const val TAG = "CommentBoxDialog"

        fun show(context: Context, state: State): CommentBoxDialog? {
            // A context that is not an AppCompatActivity yields null, and no sheet is shown.
            val supportFragmentManager = (context as? AppCompatActivity)?.supportFragmentManager
                ?: return null
            // Clearing the previous instance first keeps at most one sheet registered under TAG.
            dismiss(context)
            return CommentBoxDialog().also {
                it.state = state
                supportFragmentManager.beginTransaction()
                    .add(it, TAG)
                    .commit()
            }
        }

        fun dismiss(context: Context) {
            val supportFragmentManager = (context as? AppCompatActivity)?.supportFragmentManager
                ?: return
            val currentDialog: CommentBoxDialog? =
                supportFragmentManager.findFragmentByTag(TAG) as? CommentBoxDialog
            if (currentDialog != null) {
                currentDialog.dismiss()
                supportFragmentManager.beginTransaction()
                    .remove(currentDialog)
                    .commit()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CommentBoxDialogTheme)
    }

    override fun onPause() {
        super.onPause()
        // The sheet is dismissed whenever the host leaves the foreground.
        dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).also {
            (it as? BottomSheetDialog)?.behavior?.isDraggable = false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = CommentBoxLayoutBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Holds the keyboard visibility from the previous insets pass, so that only a shown-to-hidden
     * change triggers dismiss.
     */
    private var wasVisible: Boolean = false
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reset for each new view, so the first insets pass counts as a change from hidden.
        wasVisible = false
        dialog?.let {
            it.setOnDismissListener {
                binding.commentBoxInput.hideKeyboard()
            }
            expand()
        }
        // Dismiss once the keyboard goes from shown to hidden
        ViewCompat.setOnApplyWindowInsetsListener(view) { _, windowInsets ->
            val isVisible = windowInsets.isVisible(WindowInsetsCompat.Type.ime())
            // For example, a first pass with the keyboard hidden goes from false to false and does
            // nothing. The keyboard opening sets true, and its closing then dismisses the sheet.
            if (wasVisible && !isVisible) {
                dismiss()
            }
            wasVisible = isVisible
            windowInsets
        }
        binding.commentBoxInput.addOnTextChangedListener({
            state.onTextChanged.invoke(it)
            updateText(binding, it?.toString() ?: "")
        })
        binding.sendButton.onClick {
            state.onSendButtonPressed.invoke()
        }
        render(state)
    }

    /**
     * Each call re-enables the input, overwrites its text and hint, and requests focus for it
     * again.
     */
    fun render(state : State) {
        binding.commentBoxInput.isEnabled = true
        binding.commentBoxInput.setText(state.text)
        binding.commentBoxInput.hint = state.hint
        binding.commentBoxInput.requestFocusFromTouch()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the binding so the fragment holds no views after they are destroyed.
        _binding = null
    }
}
