/*
 * Loads a video's comments into paging sources and carries out posting, deleting, reporting,
 * blocking, unblocking and copying. Each source it creates is remembered as the latest one, and
 * refresh invalidates that source so the list reloads from page 1. Post, delete, block and unblock
 * each trigger a refresh, post and delete only after their request succeeds. Requests subscribe on
 * the io scheduler and are awaited in viewScope, where results and toasts are handled.
 */
package tv.vhx.controllers

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.api.models.video.comment.isUserBlocked
import tv.vhx.comment.CommentsPagingAdapter.CommentItem
import tv.vhx.ui.item.ItemContext

/**
 * The comments of one video: its pages of comments, each followed by its replies, and what the
 * user does with them. Every change made here reloads the list.
 */
class CommentsController(val itemContext: ItemContext<OttVideo>, private val viewScope: CoroutineScope) {

    /**
     * Every post call ends in exactly one of these, delivered to onResult. Blank and AccessDenied
     * are decided before any request is made.
     */
    sealed class PostResult {
        class Posted(val comment: Comment) : PostResult()
        object Blank : PostResult()
        object AccessDenied : PostResult()
        class Failed(val message: String) : PostResult()
    }

    private val commentsApiClient = VimeoOTTApiClient.ItemCommentsApiClient(itemContext.item)
    /**
     * Only the newest source is kept, and it is the only one refresh reaches.
     */
    private var latestPagingSource: PagingSource<Int, CommentItem>? = null

    /** Set while the video can't take comments yet (pre-order); posting is then denied. */
    var areCommentsDisabled = false

    fun createPagingSource(): PagingSource<Int, CommentItem> = CommentsPagingSource().also { latestPagingSource = it }

    /**
     * Posts [content] as a comment, or as a reply to [replyTo]. Blank content is not posted.
     */
    fun post(content: String, replyTo: Comment?, onResult: (PostResult) -> Unit) {
        // Blankness is checked first, so blank content gives Blank even when comments are
        // disabled.
        when {
            content.isBlank() -> return onResult(PostResult.Blank)
            areCommentsDisabled -> return onResult(PostResult.AccessDenied)
        }
        viewScope.launch {
            // The content is trimmed first, so "  hi \n" is posted as "hi".
            val request = replyTo?.let { commentsApiClient.comment(it).post(content.trim()) } ?: commentsApiClient.post(content.trim())
            val result = try {
                // The list reloads only after a successful post.
                PostResult.Posted(request.subscribeOn(Schedulers.io()).await()).also { refresh() }
            } catch (e: Exception) {
                // Every failure maps to one localized message; the exception's own text is not
                // shown.
                PostResult.Failed(VHXApplication.getString(R.string.item_details_comments_post_comment_failed_message_error))
            }
            onResult(result)
        }
    }

    fun delete(comment: Comment) = send(commentsApiClient.comment(comment).delete()) { refresh() }

    fun report(comment: Comment) = send(commentsApiClient.comment(comment).report()) {
        VHXApplication.showToast(R.string.item_details_comments_reported_text)
    }

    fun blockUser(comment: Comment) {
        // Without a userKey nothing is stored, but the list still reloads.
        comment.userKey?.let { VHXApplication.preferences.blockUser(it) }
        refresh()
    }

    fun unblockUser(comment: Comment) {
        comment.userKey?.let { VHXApplication.preferences.unblockUser(it) }
        refresh()
    }

    fun copy(comment: Comment) {
        val clipboard = VHXApplication.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip is labelled with the user's name. A null message is copied as empty text.
        clipboard.setPrimaryClip(ClipData.newPlainText(comment.userName, comment.message.orEmpty()))
    }

    private fun refresh() {
        // Does nothing before the first source has been created.
        latestPagingSource?.invalidate()
    }

    private fun send(request: Completable, onComplete: () -> Unit) {
        viewScope.launch {
            try {
                request.subscribeOn(Schedulers.io()).await()
                // onComplete runs only after success. Any failure shows a generic connection toast
                // instead.
                onComplete()
            } catch (e: Exception) {
                VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
            }
        }
    }

    /**
     * Pages of the video's comments, from page 1; a failed load shows as a single error row.
     */
    private inner class CommentsPagingSource : PagingSource<Int, CommentItem>() {

        /**
         * A null key makes every refresh reload from page 1.
         */
        override fun getRefreshKey(state: PagingState<Int, CommentItem>): Int? = null

        override suspend fun load(params: LoadParams<Int>): LoadResult<Int, CommentItem> {
            val page = params.key ?: 1
            return try {
                val commentsPage = commentsApiClient.comments(page).subscribeOn(Schedulers.io()).await()
                // Each comment is followed by all of its replies. Replies are fetched one comment
                // at a time before the page is returned.
                val items = commentsPage.items.flatMap { comment ->
                    listOf(CommentItem.Comment(comment, comment.isUserBlocked())) +
                        replies(comment).map { reply -> CommentItem.Reply(reply, comment, reply.isUserBlocked()) }
                }
                // With numberOfPages 3, page 1 gets next key 2 and page 3 gets null.
                val nextKey = if (page < commentsPage.numberOfPages) page + 1 else null
                // Only an empty first page shows the empty message; an empty later page adds
                // nothing.
                if (page == 1 && items.isEmpty()) {
                    LoadResult.Page(listOf(CommentItem.Empty(VHXApplication.getString(R.string.item_details_comments_empty_text))), null, null)
                } else {
                    LoadResult.Page(items, null, nextKey)
                }
            } catch (e: Exception) {
                // A failure is returned as an error row in a page with no keys, so paging stops
                // instead of reporting a load error.
                LoadResult.Page(listOf(CommentItem.Error(e)), null, null)
            }
        }

        /**
         * All of a comment's replies; the replies call gives the total number of replies as its
         * page count.
         */
        private suspend fun replies(comment: Comment): List<Comment> {
            val replies = mutableListOf<Comment>()
            var page = 1
            // Stops when the collected replies reach numberOfReplies or a page comes back empty.
            // For example, 25 replies in pages of 10 take pages 1 to 3.
            while (replies.size < comment.numberOfReplies) {
                val repliesPage = commentsApiClient.comment(comment).replies(page++).subscribeOn(Schedulers.io()).await()
                if (repliesPage.items.isEmpty()) break
                replies += repliesPage.items
            }
            return replies
        }
    }
}
