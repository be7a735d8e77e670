/*
 * Holds a list of reply comments together with a count of replies.
 */
package tv.vhx.api.models.video.comment

data class RepliesPage(
    val replies: List<Comment> = emptyList(),
    val numberOfReplies: Int = 0
)
