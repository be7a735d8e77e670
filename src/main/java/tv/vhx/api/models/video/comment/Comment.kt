package tv.vhx.api.models.video.comment

/**
 * A comment on a video, or a reply to one.
 */
data class Comment(
    val id: Long = 0,
    val message: String? = null,
    val userName: String? = null,
    val userKey: String? = null,
    val wasDeleted: Boolean = false,
    val numberOfReplies: Int = 0,
    val links: Links = Links()
) {
    /**
     * self.href is the comment's own address and may be null.
     */
    data class Links(val self: Link = Link())

    data class Link(val href: String? = null)
}
