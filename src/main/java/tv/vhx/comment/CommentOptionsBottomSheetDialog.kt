package tv.vhx.comment

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.api.models.video.comment.isUserBlocked
import tv.vhx.api.models.video.comment.postedByAuthenticatedUser
import tv.vhx.comment.CommentOptionsBottomSheetDialog.CommentOption.BlockUser
import tv.vhx.comment.CommentOptionsBottomSheetDialog.CommentOption.Copy
import tv.vhx.comment.CommentOptionsBottomSheetDialog.CommentOption.Delete
import tv.vhx.comment.CommentOptionsBottomSheetDialog.CommentOption.Report
import tv.vhx.comment.CommentOptionsBottomSheetDialog.CommentOption.UnblockUser
import tv.vhx.comment.CommentOptionsBottomSheetDialog.ItemOption.BLOCK
import tv.vhx.comment.CommentOptionsBottomSheetDialog.ItemOption.COPY
import tv.vhx.comment.CommentOptionsBottomSheetDialog.ItemOption.DELETE
import tv.vhx.comment.CommentOptionsBottomSheetDialog.ItemOption.REPORT
import tv.vhx.comment.CommentOptionsBottomSheetDialog.ItemOption.UNBLOCK
import tv.vhx.extension.inflate
import tv.vhx.extension.onClick
import tv.vhx.video.CommentsOptionsDialogFragment

class CommentOptionsBottomSheetDialog(val comment: Comment, private val fragmentManager: FragmentManager?) {

    // region - Types

    // Options dispatched to the item selected listener, each carrying the comment.
    sealed class CommentOption(val comment: Comment) {
        class Copy(comment: Comment) : CommentOption(comment)
        class Delete(comment: Comment) : CommentOption(comment)
        /**
         * No item option maps to Edit, so this adapter never dispatches it.
         */
        class Edit(comment: Comment) : CommentOption(comment)
        class Report(comment: Comment) : CommentOption(comment)
        class BlockUser(comment: Comment) : CommentOption(comment)
        class UnblockUser(comment: Comment) : CommentOption(comment)
    }

    // endregion

    // region - Variables

    /** Listener set by client. Dispatches comment options selection by the user. */
    var itemSelectedListener: ((CommentOption) -> Unit)? = null

    /** Dialog currently shown, if any. */
    private var dialog: CommentsOptionsDialogFragment? = null

    // endregion

    // region - Public Methods

    /**
     * Renders a dialog with the options of this comment in its list.
     *
     * Deleted comments have no options. Logged out users can only copy the comment text.
     *
     * A logged in user can copy and delete their own comments. Other comments can be
     * copied and reported, and their poster can be blocked, or unblocked if already blocked.
     */
    fun show() {
        // Without a fragment manager nothing is shown and any earlier dialog reference stays as it
        // was.
        fragmentManager?.let { fm ->
            dialog = CommentsOptionsDialogFragment().apply {
                // The adapter is created here, so its option list reflects login and block state
                // at the moment show() is called, not when this object was built.
                adapter = OptionsAdapter()
                // The tag passed is the new fragment's own tag property, read before it is shown.
                show(
                    fm,
                    tag
                )
            }
        }
    }

    @Suppress("unused")
    fun dismiss() {
        // Dismisses only the most recent dialog from show(); if show() ran twice, the earlier
        // dialog is no longer referenced here.
        dialog?.dismiss()
    }

    // endregion

    // region - Internal Classes

    enum class ItemOption(@StringRes val stringRes: Int) {
        COPY(R.string.item_details_comments_copy_button),
        DELETE(R.string.item_details_comments_delete_button),
        REPORT(R.string.item_details_comments_report_button),
        BLOCK(R.string.item_details_comments_block_user_button),
        UNBLOCK(R.string.item_details_comments_unblock_user_button);

        fun getLabel(comment: Comment): String {
            return when (this) {
                // Block and unblock labels take the poster's user name as a format argument; the
                // string resources for these two are expected to contain a placeholder.
                BLOCK, UNBLOCK ->
                    VHXApplication.context.getString(stringRes, comment.userName)
                else -> VHXApplication.getString(stringRes)
            }
        }
    }

    inner class OptionsAdapter : RecyclerView.Adapter<OptionsViewHolder>() {
        /**
         * Branch order matters: deletion is checked first, so a deleted comment gets an empty list
         * even for its own poster, and own comments never get report or block.
         */
        private val itemsOptions: List<ItemOption> = when {
            comment.wasDeleted -> listOf()
            !VHXApplication.preferences.isLoggedIn() -> listOf(COPY)
            comment.postedByAuthenticatedUser -> listOf(COPY, DELETE)
            comment.isUserBlocked() -> listOf(COPY, REPORT, UNBLOCK)
            else -> listOf(COPY, REPORT, BLOCK)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            OptionsViewHolder(parent.inflate(R.layout.dialog_item_options_button))

        override fun onBindViewHolder(holder: OptionsViewHolder, position: Int) =
            holder.bind(itemsOptions[position])

        override fun getItemCount() = itemsOptions.size
    }

    inner class OptionsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val labelTextView: TextView
        private val separatorView: View

        init {
            labelTextView = itemView.findViewById(R.id.dialog_item_options_button_label)
            separatorView = itemView.findViewById(R.id.dialog_item_options_button_top_separator)
        }

        fun bind(itemOption: ItemOption) {
            labelTextView.text = itemOption.getLabel(comment)

            // The separator is hidden for the first row only, so dividers appear between options
            // but not above the list.
            separatorView.isVisible = layoutPosition > 0

            // A new click handler is set on each bind, replacing the previous one, so recycled
            // views dispatch the option currently bound.
            itemView.onClick {
                // Dispatch the selected option, with this comment, to the client.
                itemSelectedListener?.invoke(
                    when (itemOption) {
                        COPY -> Copy(comment)
                        DELETE -> Delete(comment)
                        REPORT -> Report(comment)
                        BLOCK -> BlockUser(comment)
                        UNBLOCK -> UnblockUser(comment)
                    }
                )
            }
        }
    }

    // endregion
}
