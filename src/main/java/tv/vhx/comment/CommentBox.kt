/*
 * Renders a comment input row from an immutable State and reports user actions through that
 * state's onAction callback. The inline input never takes focus, so a tap opens CommentBoxDialog
 * seeded with the current text, hint and user name and avatar. The dialog writes text back into
 * the input and sends by clicking the real send button. Each render reinstalls the click
 * listeners, so they capture the newest state's permission flag and callback.
 */
package tv.vhx.comment

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.databinding.CommentBoxLayoutBinding
import tv.vhx.extension.addOnTextChangedListener
import tv.vhx.extension.setPadding
import tv.vhx.ui.StatefulView
import tv.vhx.util.Device
import java.util.concurrent.TimeUnit

class CommentBox @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), StatefulView<CommentBox.State> {
    internal val binding = CommentBoxLayoutBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * Guards the bottom padding so it is chosen only on the first render; later renders that
     * switch replyMode keep that first padding.
     */
    private var defaultPaddingSet = false
    private var containerDefaultPaddingBottom = 0

    init {
        // Starts from the layout's padding, then is replaced by a dimension on the first render.
        containerDefaultPaddingBottom = binding.commentBoxContent.paddingBottom

        binding.commentBoxInput.addOnTextChangedListener {
            updateText(binding, it?.toString() ?: "")
        }
    }

    override fun render(state: State) {
        binding.commentBoxInput.isFocusable = false
        binding.commentBoxInput.isClickable = false

        // Reply mode
        if (state.replyMode) {
            if (!defaultPaddingSet) {
                // getDimension returns pixels as a float, and toInt truncates, so 12.75 becomes
                // 12.
                containerDefaultPaddingBottom = context.resources.getDimension(R.dimen.video_details_comment_box_padding_bottom_on_reply).toInt()
                binding.commentBoxContent.setPadding(null, null, null, containerDefaultPaddingBottom)
                defaultPaddingSet = true
            }
            binding.commentBoxInput.setHint(R.string.item_details_comments_add_reply_placeholder_text)
        } else {
            if (!defaultPaddingSet) {
                containerDefaultPaddingBottom = context.resources.getDimension(R.dimen.video_details_comment_box_padding_bottom_on_post).toInt()
                binding.commentBoxContent.setPadding(null, null, null, containerDefaultPaddingBottom)
                defaultPaddingSet = true
            }
            binding.commentBoxInput.setHint(R.string.item_details_comments_add_comment_placeholder_text)
        }

        // Replaced on every render, so a click always sees the latest state.
        binding.commentBoxInput.setOnClickListener { view ->
            // On mobile, further clicks are blocked for one second after a click.
            if (Device.isMobile()) {
                view.isClickable = false
                // Clicks are re-enabled after 1000 ms.
                view.postDelayed({ view.isClickable = true }, TimeUnit.SECONDS.toMillis(1))
            }

            if (state.hasPermissionToComment) {
                showCommentBoxDialog()
            } else {
                // Opening the dialog is passed along as the continuation, so it runs once the
                // handler grants permission.
                state.onAction(CommentBoxAction.RequestPermission { showCommentBoxDialog() })
            }
        }

        // Text
        if (state.text != binding.commentBoxInput.text.toString()) {
            // Only set when the text differs, so an equal state does not reset the cursor or fire
            // the text-change listener again.
            binding.commentBoxInput.setText(state.text)
        }

        // Send button
        binding.sendButton.setEnabledWithAlpha(state.text.isNotBlank())
        if (state.isPosting) {
            // INVISIBLE keeps the button's space, so the row does not shift while the progress bar
            // shows.
            binding.sendButton.visibility = View.INVISIBLE
            binding.sendProgressBar.visibility = View.VISIBLE
        } else {
            binding.sendButton.visibility = View.VISIBLE
            binding.sendProgressBar.visibility = View.GONE
        }
        binding.sendButton.setOnClickListener { view ->
            // On mobile, further clicks are blocked for one second after a click.
            if (Device.isMobile()) {
                view.isClickable = false
                view.postDelayed({ view.isClickable = true }, TimeUnit.SECONDS.toMillis(1))
            }
            // Posts the text the view holds at click time, not state.text.
            state.onAction(CommentBoxAction.Post(binding.commentBoxInput.text.toString()))
        }

        // Runs on every render, so any open dialog closes when the state changes.
        CommentBoxDialog.dismiss(context)
    }

    internal fun showCommentBoxDialog() {
        val currentCommentText = binding.commentBoxInput.text
        val currentCommentPlaceholderText = binding.commentBoxInput.hint
        val currentUser = CommentBoxDialog.State.User(VHXApplication.preferences.userName, VHXApplication.preferences.userAvatar.medium)

        val updateCommentBoxText = { newText: CharSequence? ->
            binding.commentBoxInput.setText(newText)
        }
        // Goes through the send listener, so the dialog's send gets the same throttle and Post
        // action.
        val clickSendButton: () -> Unit = {
            binding.sendButton.performClick()
        }

        CommentBoxDialog.show(context, CommentBoxDialog.State(currentCommentText, currentCommentPlaceholderText, currentUser, updateCommentBoxText, clickSendButton))
    }

    fun hideKeyboard() {
        CommentBoxDialog.dismiss(context)
    }

    /**
     * hasPermissionToComment has no default, so every caller must supply it.
     */
    data class State(
            val isVisible: Boolean = true,
            val text: String = "",
            val hasPermissionToComment: Boolean,
            val replyMode: Boolean = false,
            val isPosting: Boolean = false,
            val onAction: (CommentBoxAction) -> Unit = { }
    )

    sealed class CommentBoxAction {
        class Post(val content: String): CommentBoxAction()
        class RequestPermission(val onPermissionGranted: () -> Unit): CommentBoxAction()
    }

    companion object {
        const val CHARACTER_LIMIT = 1_000
    }
}
