/*
 * Binds one entry of the comments list to its row. Views are looked up once by id, and any view
 * the row's layout lacks stays null and is skipped. This lets one holder serve comment, reply and
 * empty-message layouts. Error entries bind nothing.
 */
package tv.vhx.comment

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.api.models.video.comment.Comment

/**
 * A row of the comments list: a comment or a reply (indented), or the message of an empty list.
 */
class CommentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /** The comment's own content; only comment rows have it. */
    val commentAnchor: View? = itemView.findViewById(R.id.comment_content)

    /**
     * All three views are null on layouts that do not contain them.
     */
    private val userNameView: TextView? = itemView.findViewById(R.id.comment_user_name)
    private val messageView: TextView? = itemView.findViewById(R.id.comment_message)
    private val noCommentsMessageView: TextView? = itemView.findViewById(R.id.no_comments_message)

    /**
     * Comments and replies share one binding and differ only in their indent.
     */
    fun bind(item: CommentsPagingAdapter.CommentItem) {
        when (item) {
            is CommentsPagingAdapter.CommentItem.Comment -> bind(item.comment, item.isBlocked, isReply = false)
            is CommentsPagingAdapter.CommentItem.Reply -> bind(item.comment, item.isBlocked, isReply = true)
            is CommentsPagingAdapter.CommentItem.Empty -> setNoContentMessage(item.message)
            is CommentsPagingAdapter.CommentItem.Error -> Unit
        }
    }

    fun setNoContentMessage(message: String) {
        noCommentsMessageView?.text = message
    }

    private fun bind(comment: Comment, isBlocked: Boolean, isReply: Boolean) {
        val context = itemView.context
        userNameView?.text = comment.userName.orEmpty()
        // Deletion is checked before blocking, so a deleted comment from a blocked user shows the
        // deleted text.
        messageView?.text = when {
            comment.wasDeleted -> context.getString(R.string.item_details_comments_deleted_text)
            isBlocked -> context.getString(R.string.item_details_comments_blocked_user_text)
            else -> comment.message.orEmpty()
        }
        // Converts dp to pixels. At density 2.0 this gives 32 px for a comment and 96 px for a
        // reply.
        val indent = context.resources.displayMetrics.density * if (isReply) REPLY_INDENT_DP else COMMENT_INDENT_DP
        // Only the start padding changes; top, end and bottom are kept.
        commentAnchor?.let { it.setPaddingRelative(indent.toInt(), it.paddingTop, it.paddingEnd, it.paddingBottom) }
    }

    /**
     * Both indents are in dp.
     */
    private companion object {
        const val COMMENT_INDENT_DP = 16
        const val REPLY_INDENT_DP = 48
    }
}
