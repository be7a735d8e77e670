/*
 * Shows a paged list of comments and replies, plus single rows for an empty message or a load
 * error, and reports taps back to the caller. Each item's kind picks a view type, and the view
 * type picks a layout. Binding fills comment rows and sets their click handlers, which call
 * actionHandler with an Action. The diff callback matches comments by id so paging updates can
 * reuse rows.
 */
package tv.vhx.comment

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import tv.vhx.R
import tv.vhx.extension.onClick
import tv.vhx.extension.onLongClick

/**
 * actionHandler gets every Retry, selection and long-press Action; by default it does nothing.
 */
class CommentsPagingAdapter(
    private val actionHandler: (Action) -> Unit = {}
): PagingDataAdapter<CommentsPagingAdapter.CommentItem, CommentViewHolder>(diffUtil) {

    sealed class CommentItem {
        data class Comment(val comment: tv.vhx.api.models.video.comment.Comment, val isBlocked: Boolean): CommentItem()
        data class Reply(val comment: tv.vhx.api.models.video.comment.Comment, val parent: tv.vhx.api.models.video.comment.Comment, val isBlocked: Boolean): CommentItem()
        data class Empty(val message: String): CommentItem()
        class Error(val error: Exception): CommentItem()
    }

    sealed class Action {
        object Retry: Action()
        class SelectedComment(val comment: tv.vhx.api.models.video.comment.Comment): Action()
        class LongPressedComment(val comment: tv.vhx.api.models.video.comment.Comment): Action()
    }

    companion object {
        private const val TYPE_COMMENT = 14
        private const val TYPE_EMPTY = 15
        private const val TYPE_ERROR = 17
        private const val TYPE_REPLY_COMMENT = 18

        /**
         * Two Empty items, or two Error items, count as the same row. Contents use equals, which
         * compares fields for the data classes but object identity for Error.
         */
        private val diffUtil = object : DiffUtil.ItemCallback<CommentItem>() {
            override fun areItemsTheSame(oldItem: CommentItem, newItem: CommentItem): Boolean {
                return when {
                    oldItem is CommentItem.Comment && newItem is CommentItem.Comment -> oldItem.comment.id == newItem.comment.id
                    oldItem is CommentItem.Reply && newItem is CommentItem.Reply -> oldItem.comment.id == newItem.comment.id
                    oldItem is CommentItem.Empty && newItem is CommentItem.Empty -> true
                    oldItem is CommentItem.Error && newItem is CommentItem.Error -> true
                    else -> false
                }
            }

            override fun areContentsTheSame(oldItem: CommentItem, newItem: CommentItem): Boolean {
                return oldItem == newItem
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentViewHolder {
        val layoutId = when(viewType) {
            // Replies and top-level comments share one layout, and any unknown type falls back to
            // the error layout.
            TYPE_REPLY_COMMENT,
                TYPE_COMMENT -> R.layout.comment_layout
            TYPE_EMPTY -> R.layout.no_comments_layout
            TYPE_ERROR -> R.layout.comments_error_layout
            else -> R.layout.comments_error_layout
        }
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(layoutId, parent, false)

        // Every new row starts with a Retry click handler. Comment rows set a new click handler in
        // onBindViewHolder, but empty and error rows keep this one.
        view.onClick {
            actionHandler(Action.Retry)
        }

        return CommentViewHolder(view)
    }

    override fun onBindViewHolder(holder: CommentViewHolder, position: Int) {
        // A null item is a paging placeholder that has not loaded yet, so nothing is bound.
        val item = getItem(position) ?: return

        if (item is CommentItem.Empty) {
            holder.setNoContentMessage(item.message)
            return
        } else if (item is CommentItem.Error) {
            return
        }

        holder.bind(item)

        // Takes the comment from either a Comment or a Reply; any other kind stops here.
        val comment = (item as? CommentItem.Comment)?.comment ?: (item as? CommentItem.Reply)?.comment ?: return
        holder.itemView.onClick {
            actionHandler(Action.SelectedComment(comment))
        }

        // A long press is only reported when the holder has a comment anchor
        holder.itemView.onLongClick {
            holder.commentAnchor?.let {
                actionHandler(Action.LongPressedComment(comment))
            }
            // Returning true consumes the long press even when no anchor exists and no action is
            // sent.
            true
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Replies and null placeholders both fall to the else branch and get TYPE_COMMENT.
        return when (getItem(position)) {
            is CommentItem.Empty -> TYPE_EMPTY
            is CommentItem.Error -> TYPE_ERROR
            else -> TYPE_COMMENT
        }
    }
}
