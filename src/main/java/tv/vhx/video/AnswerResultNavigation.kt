/*
 * Turns a purchase-required access denial into a screen change: a gate action is built from the
 * denial, routed for the mobile video screen, awaited without blocking the coroutine, then passed
 * to the fragment's UI actions.
 */
package tv.vhx.video

import kotlinx.coroutines.rx2.await
import tv.vhx.api.analytics.Screen
import tv.vhx.controllers.access.AccessResult
import tv.vhx.controllers.access.GateAction
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.routing.GateActionRouter

internal suspend fun navigateAfterAccessDenied(
    accessDenied: AccessResult.AccessDenied.RequiresPurchase,
    fragment: VideoDetailsFragment,
) = try {
    // If building or routing the gate action throws, the catch below ends the call without
    // navigating.
    val target = GateAction.Factory(BrandInteractor.siteApiClient).from(accessDenied)
        .map { gateAction -> GateActionRouter(Screen.VIDEO_MOBILE).getTargetFor(gateAction) }
        .await()
    fragment.videoDetailsUiActions.navigateTo(target)
} catch (e: Exception) {
    // Navigation is skipped when the gate action can't be resolved.
}
