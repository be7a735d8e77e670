/*
 * Carries out the comments tab's actions against the fragment's comments controller: posting,
 * checking permission, and showing a comment's options. A post sets the tab's isPosting flag in
 * the fragment's shared state flow before the call. The callback clears that flag before acting on
 * the result. Picking an option closes the sheet, then runs the matching controller call.
 */
package tv.vhx.video

import tv.vhx.comment.CommentOptionsBottomSheetDialog
import tv.vhx.comment.CommentOptionsBottomSheetDialog.CommentOption
import tv.vhx.controllers.CommentsController
import tv.vhx.controllers.access.AccessController

/**
 * Carries out what the user does in the comments tab with the video's comments controller.
 */
internal class CommentsTabCallback(
    private val fragment: VideoDetailsFragment
) : (VideoDetailTab.CommentsTab.Action) -> Unit {

    override fun invoke(action: VideoDetailTab.CommentsTab.Action) {
        // While there is no controller yet, each action is dropped without feedback.
        val controller = fragment.model.commentsController.value ?: return
        when (action) {
            is VideoDetailTab.CommentsTab.Action.Post -> {
                setPosting(true)
                controller.post(action.content, action.replyTo) { result ->
                    setPosting(false)
                    when (result) {
                        is CommentsController.PostResult.Posted -> action.onPosted()
                        is CommentsController.PostResult.Failed -> fragment.videoDetailsUiActions.showPostCommentErrorMessage(result.message)
                        CommentsController.PostResult.AccessDenied -> fragment.model.onCommentAccessDenied()
                        // A blank post does nothing more; the posting flag was already cleared.
                        CommentsController.PostResult.Blank -> Unit
                    }
                }
            }
            is VideoDetailTab.CommentsTab.Action.RequestPermission -> if (AccessController.canComment(controller.itemContext)) {
                action.onPermissionGranted()
            } else {
                fragment.model.onCommentAccessDenied()
            }
            is VideoDetailTab.CommentsTab.Action.ShowOptions -> {
                val optionsDialog = CommentOptionsBottomSheetDialog(action.comment, fragment.childFragmentManager)
                optionsDialog.itemSelectedListener = { option ->
                    optionsDialog.dismiss()
                    onOption(option, controller)
                }
                optionsDialog.show()
            }
        }
    }

    /**
     * Edit only closes the sheet; no controller call follows.
     */
    private fun onOption(option: CommentOption, controller: CommentsController) {
        when (option) {
            is CommentOption.Copy -> controller.copy(option.comment)
            is CommentOption.Delete -> controller.delete(option.comment)
            is CommentOption.Report -> controller.report(option.comment)
            is CommentOption.BlockUser -> controller.blockUser(option.comment)
            is CommentOption.UnblockUser -> controller.unblockUser(option.comment)
            is CommentOption.Edit -> Unit
        }
        // Blocking or unblocking changes who is blocked, so the model refreshes its list after the
        // controller call.
        if (option is CommentOption.BlockUser || option is CommentOption.UnblockUser) {
            fragment.model.updateBlockedUsers()
        }
    }

    private fun setPosting(isPosting: Boolean) {
        // copy keeps canComment and the delegate; while the state is still null, the flag is not
        // set at all.
        fragment._commentsTabState.value = fragment._commentsTabState.value?.copy(isPosting = isPosting)
    }
}
