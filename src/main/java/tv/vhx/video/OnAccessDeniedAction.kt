/*
 * Wraps the view model's UI actions as a function value that passes each access-denied result to
 * onAccessDenied.
 */
package tv.vhx.video

import tv.vhx.controllers.access.AccessResult

internal class OnAccessDeniedAction(
    private val uiActions: VideoDetailsViewModel.UiActions
) : (AccessResult.AccessDenied) -> Unit {

    override fun invoke(result: AccessResult.AccessDenied) {
        uiActions.onAccessDenied(result)
    }
}
