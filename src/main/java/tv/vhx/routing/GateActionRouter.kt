package tv.vhx.routing

import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.controllers.access.GateAction
import tv.vhx.navigation.NavigationTarget

/**
 * The gate for a [GateAction], opened from [screen]. A signed-out user asked to subscribe gets the
 * roadblock (sign in or sign up).
 */
class GateActionRouter(private val screen: Screen) {

    fun getTargetFor(gateAction: GateAction): NavigationTarget = when (gateAction) {
        GateAction.SignIn -> NavigationTarget.Gate.SignIn(screen)
        // Sign-in state is read on each call, so a target built earlier can differ from one built
        // now.
        GateAction.Subscribe ->
            if (VHXApplication.preferences.isLoggedIn) NavigationTarget.Gate.Subscription(screen)
            else NavigationTarget.Gate.Roadblock(screen)
        is GateAction.Purchase -> NavigationTarget.Gate.Purchase(gateAction.itemContext, gateAction.products, screen)
    }
}
