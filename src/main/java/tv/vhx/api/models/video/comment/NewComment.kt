package tv.vhx.api.models.video.comment

/**
 * A comment to post on the video [parentId]; a reply names the comment it answers by its URL.
 */
data class NewComment(
    val message: String,
    val parentId: Long,
    val parentCommentUrl: String? = null
)
