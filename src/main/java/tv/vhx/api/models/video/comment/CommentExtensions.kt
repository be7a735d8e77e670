package tv.vhx.api.models.video.comment

import tv.vhx.VHXApplication

/**
 * A signed-out user owns no comment, and a null userKey matches nobody.
 */
val Comment.postedByAuthenticatedUser: Boolean
    get() = VHXApplication.preferences.isLoggedIn && userKey != null && userKey == VHXApplication.preferences.userId

/**
 * Whether the user chose not to see this comment's poster.
 */
fun Comment.isUserBlocked(): Boolean = userKey in VHXApplication.preferences.blockedUsers()
