package tv.vhx.video

import tv.vhx.controllers.CommentsController
import tv.vhx.controllers.access.AccessController

/**
 * Sends a screen event, then rebuilds the comments tab state from the controller, or sets it to
 * null when there is no controller.
 */
internal fun updateCommentsTab(controller: CommentsController?, fragment: VideoDetailsFragment) {
    fragment.sendScreenEvent()
    // Keeps the previous isPosting flag, or false when there was no earlier state.
    fragment._commentsTabState.value = controller?.let { controller ->
        VideoDetailTab.CommentsTab.State(
            canComment = AccessController.canComment(controller.itemContext),
            isPosting = fragment._commentsTabState.value?.isPosting ?: false,
            delegate = CommentsTabCallback(fragment)
        )
    }
}
