/*
 * Defines the panels under a video. The comments tab is a list of comments above a comment box.
 * The tab keeps the draft text and the comment being replied to itself. render hands them to the
 * box along with the latest State, so each re-render keeps them. Actions go out through the
 * State's delegate: a post carries an onPosted callback that clears the draft and the reply target
 * and renders again, and a long press asks for the comment's options.
 */
package tv.vhx.video

import android.content.Context
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.paging.PagingData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.comment.CommentBox
import tv.vhx.comment.CommentsPagingAdapter
import tv.vhx.ui.StatefulView

/**
 * The tabs under a video's details.
 */
sealed class VideoDetailTab(context: Context) : FrameLayout(context) {

    /**
     * The video's comments with the box to write one. A tap on a comment turns the box to a reply to
     * it; a long press asks the delegate for the comment's options.
     */
    class CommentsTab(context: Context) : VideoDetailTab(context), StatefulView<CommentsTab.State> {

        /**
         * delegate receives every outgoing Action; until the first render, no action is sent.
         */
        data class State(val canComment: Boolean, val isPosting: Boolean, val delegate: (Action) -> Unit)

        sealed class Action {
            /** [onPosted] runs once the comment is posted. */
            class Post(val content: String, val replyTo: Comment?, val onPosted: () -> Unit) : Action()
            class RequestPermission(val onPermissionGranted: () -> Unit) : Action()
            class ShowOptions(val comment: Comment) : Action()
        }

        /**
         * The adapter's callback is onListAction, so list taps and retries come back into this
         * tab.
         */
        private val adapter = CommentsPagingAdapter(::onListAction)
        private val commentBox = CommentBox(context)
        private var state: State? = null
        private var text = ""
        private var replyTo: Comment? = null

        init {
            val list = RecyclerView(context).also {
                it.layoutManager = LinearLayoutManager(context)
                it.adapter = adapter
            }
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // Zero height with weight 1 lets the list take whatever space the box leaves.
                addView(list, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
                addView(commentBox, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            })
        }

        suspend fun submitData(pagingData: PagingData<CommentsPagingAdapter.CommentItem>) = adapter.submitData(pagingData)

        override fun render(state: State) {
            this.state = state
            commentBox.render(CommentBox.State(
                text = text,
                hasPermissionToComment = state.canComment,
                replyMode = replyTo != null,
                isPosting = state.isPosting,
                onAction = ::onCommentBoxAction
            ))
        }

        private fun onListAction(action: CommentsPagingAdapter.Action) {
            when (action) {
                CommentsPagingAdapter.Action.Retry -> adapter.refresh()
                is CommentsPagingAdapter.Action.SelectedComment -> if (!action.comment.wasDeleted) {
                    replyTo = action.comment
                    // Re-rendering with the last State switches the box to reply mode; before any
                    // render there is nothing to redraw.
                    state?.let(::render)
                }
                is CommentsPagingAdapter.Action.LongPressedComment -> state?.delegate?.invoke(Action.ShowOptions(action.comment))
            }
        }

        private fun onCommentBoxAction(action: CommentBox.CommentBoxAction) {
            // Without a State, the box's actions are dropped.
            val delegate = state?.delegate ?: return
            when (action) {
                is CommentBox.CommentBoxAction.Post -> {
                    // Kept so that the re-render while posting does not clear the box.
                    text = action.content
                    delegate(Action.Post(action.content, replyTo) {
                        text = ""
                        replyTo = null
                        state?.let(::render)
                    })
                }
                is CommentBox.CommentBoxAction.RequestPermission -> delegate(Action.RequestPermission(action.onPermissionGranted))
            }
        }
    }
}
