package tv.vhx.routing

import android.content.Context
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.android.schedulers.AndroidSchedulers
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.controllers.ExtraFileController
import tv.vhx.controllers.access.GateAction
import tv.vhx.extension.debugLog
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.navigationController
import tv.vhx.navigation.NavigationTarget
import tv.vhx.ui.item.ItemContext

/**
 * Where an item selected on [screen] opens: a video plays, a live event plays its latest video, an
 * extra file opens in its viewer, any other item shows its details.
 */
class ItemRouter(val screen: Screen) {

    /**
     * Throws [ExtraFileController.ExtraFileAccessDeniedException] for an extra file the user may
     * not open.
     */
    @Suppress("UNCHECKED_CAST")
    fun getTargetFor(itemContext: ItemContext<*>): NavigationTarget = when (val item = itemContext.item) {
        is OttVideo -> NavigationTarget.Video(item.id, emptyList(), itemContext.parent)
        is LiveEvent -> NavigationTarget.LiveEvent(item.id, itemContext.parent)
        is ExtraFile -> {
            // The cast matches the branch, since item is an ExtraFile. A null result means the
            // user may open it.
            ExtraFileController.accessDeniedFor(itemContext as ItemContext<ExtraFile>)?.let { accessDenied ->
                throw ExtraFileController.ExtraFileAccessDeniedException(accessDenied, screen)
            }
            // The viewer intent is only built when the target is run.
            NavigationTarget.AsyncIntent(ExtraFileController.intentFor(item))
        }
        else -> NavigationTarget.Details(itemContext)
    }

    /**
     * Navigates the activity of [context], when it navigates.
     */
    fun route(context: Context, itemContext: ItemContext<*>) {
        // Without a navigation controller nothing happens.
        context.navigationController?.let { route(it, itemContext) }
    }

    /**
     * Navigates with [navigationController]; an extra file the user may not open leads to its gate.
     */
    fun route(navigationController: NavigationController, itemContext: ItemContext<*>) {
        // Only the access-denied case is caught; any other exception from getTargetFor reaches the
        // caller.
        try {
            navigationController.navigateTo(getTargetFor(itemContext))
        } catch (e: ExtraFileController.ExtraFileAccessDeniedException) {
            // The gate is worked out asynchronously and navigated to on the main thread. If it
            // cannot be found, the error is only logged and the user stays where they were.
            GateAction.Factory(BrandInteractor.siteApiClient).from(e.accessDenied)
                .map(e::toNavigationTarget)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(navigationController::navigateTo) { error -> debugLog("No gate for the extra file", error) }
        }
    }
}
