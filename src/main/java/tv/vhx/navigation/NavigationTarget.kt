package tv.vhx.navigation

import android.content.Intent
import io.reactivex.Single
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/**
 * Where the app can be sent: a screen for an item, a gate, or an activity started from an intent.
 * A [NavigationController] turns it into a screen.
 */
sealed class NavigationTarget {

    /**
     * displayOptions only reach the phone's video details; the TV player gets the id and
     * contextParent.
     */
    data class Video(
        val id: Long,
        val displayOptions: List<NavigationOptions>,
        val contextParent: ContextParent? = null,
        val args: NavigationOptions? = null
    ) : NavigationTarget()

    /**
     * The latest video of the live event [id].
     */
    data class LiveEvent(val id: Long, val contextParent: ContextParent? = null) : NavigationTarget()

    /**
     * The details of a collection or a product.
     */
    data class Details(val itemContext: ItemContext<*>) : NavigationTarget()

    /**
     * An activity started from the intent [intent] emits, as opening an extra file or a web page.
     */
    data class AsyncIntent(val intent: Single<Intent>) : NavigationTarget()

    /**
     * The gates a user passes to get access; [screen] is where they were sent from.
     */
    sealed class Gate(val screen: Screen) : NavigationTarget() {

        class SignIn(screen: Screen) : Gate(screen)

        class SignUp(screen: Screen) : Gate(screen)

        /**
         * Sign-up for a store purchase made before the account existed.
         */
        class CompleteRegistration(screen: Screen) : Gate(screen)

        /**
         * Sign-in or subscribe, for a user who is not signed in.
         */
        class Roadblock(screen: Screen) : Gate(screen)

        /**
         * Subscribe, for a user without access to the content.
         */
        class Subscription(screen: Screen) : Gate(screen)

        /**
         * Buy or rent one of [products], which unlock [itemContext].
         */
        class Purchase(val itemContext: ItemContext<*>, val products: List<OTTProduct>, screen: Screen) : Gate(screen)

        /**
         * The parental gate always reports PARENTAL_GATE as its screen.
         */
        object Parental : Gate(Screen.PARENTAL_GATE)
    }
}
