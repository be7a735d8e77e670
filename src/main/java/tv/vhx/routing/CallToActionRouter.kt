package tv.vhx.routing

import android.content.Intent
import android.net.Uri
import io.reactivex.Single
import tv.vhx.api.analytics.Screen
import tv.vhx.controllers.access.GateAction
import tv.vhx.navigation.NavigationTarget
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToAction

/**
 * Where a call to action pressed on [screen] sends the user: a gate to get access, the item's page
 * on the site, or the video to watch.
 */
class CallToActionRouter(private val screen: Screen) {

    /**
     * Gate actions go through GateActionRouter, so Subscribe becomes the roadblock for a
     * signed-out user.
     */
    private val gateActionRouter = GateActionRouter(screen)

    /**
     * Throws [IllegalArgumentException] for the actions that lead nowhere (a reminder, a
     * pre-order, the live stream played in place).
     */
    fun getTargetFor(callToAction: CallToAction): NavigationTarget = when (callToAction) {
        is CallToAction.Authenticate -> gateActionRouter.getTargetFor(GateAction.SignIn)
        is CallToAction.Subscribe -> gateActionRouter.getTargetFor(GateAction.Subscribe)
        is CallToAction.Purchase -> gateActionRouter.getTargetFor(GateAction.Purchase(callToAction.itemContext, callToAction.products))
        is CallToAction.CompleteRegistration,
        is CallToAction.PendingPurchase -> NavigationTarget.Gate.CompleteRegistration(screen)
        is CallToAction.HowToWatch -> sitePageOf(callToAction.itemContext)
        is CallToAction.HowToUpgrade -> sitePageOf(callToAction.itemContext)
        is CallToAction.StartWatching -> videoOf(callToAction.itemContext)
        is CallToAction.ResumeWatching -> videoOf(callToAction.itemContext)
        is CallToAction.StartOver -> videoOf(callToAction.itemContext)
        is CallToAction.SetReminder,
        is CallToAction.PreOrdered,
        CallToAction.WatchLive -> throw IllegalArgumentException("No target for $callToAction")
    }

    private fun videoOf(itemContext: ItemContext<*>) =
        NavigationTarget.Video(itemContext.item.id, emptyList(), itemContext.parent)

    /**
     * The URL is read when the Single is subscribed, not when the target is made. A missing URL
     * fails the Single with IllegalStateException instead of throwing from getTargetFor.
     */
    private fun sitePageOf(itemContext: ItemContext<*>) = NavigationTarget.AsyncIntent(
        Single.fromCallable {
            val url = itemContext.item.url ?: throw IllegalStateException("No site page for item ${itemContext.item.id}")
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
        }
    )
}
