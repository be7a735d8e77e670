package tv.vhx.video

import tv.vhx.comment.CommentsPagingAdapter

/** The poster of a comment or reply row; rows without a comment have none. */
val CommentsPagingAdapter.CommentItem.userKey: String?
    get() = when (this) {
        is CommentsPagingAdapter.CommentItem.Comment -> comment.userKey
        is CommentsPagingAdapter.CommentItem.Reply -> comment.userKey
        else -> null
    }
