/*
 * Outcome of an access check: granted, or denied for want of sign-in, a subscription or a
 * purchase.
 */
package tv.vhx.controllers.access

import tv.vhx.ui.item.ItemContext

sealed class AccessResult {

    object Granted : AccessResult()

    sealed class AccessDenied : AccessResult() {
        object RequiresSignIn : AccessDenied()

        object RequiresSubscription : AccessDenied()

        class RequiresPurchase(val itemContext: ItemContext<*>) : AccessDenied()
    }
}
