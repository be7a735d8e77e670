package tv.vhx.video

import androidx.paging.PagingSource
import androidx.paging.PagingState
import tv.vhx.comment.CommentsPagingAdapter

/**
 * The comments source of a video whose comments are off: one empty page.
 */
class EmptyCommentsPagingSource : PagingSource<Int, CommentsPagingAdapter.CommentItem>() {

    /**
     * No refresh key, so a refresh always starts over from this one page.
     */
    override fun getRefreshKey(state: PagingState<Int, CommentsPagingAdapter.CommentItem>): Int? = null

    /**
     * Both keys are null, so the pager asks for nothing before or after this page.
     */
    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, CommentsPagingAdapter.CommentItem> =
        LoadResult.Page(emptyList(), null, null)
}
