package tv.vhx.navigation

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import io.reactivex.Single
import tv.vhx.VHXApplication
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.collection.ItemDetailsFragment
import tv.vhx.extension.debugLog
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.tv.player.TvPlaybackFragment
import tv.vhx.tvod.TvodDetailsFragment
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.ParentalGateFragment
import tv.vhx.ui.access.RoadblockGateFragment
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.product.tv.TvPurchaseProductFragment
import tv.vhx.util.Device
import tv.vhx.video.VideoDetailsFragment

/**
 * What the home activities do for the screens they host: push a screen, show a dialog, start an
 * activity, and send the user to a [NavigationTarget].
 */
interface NavigationController {

    /**
     * A null overrideAnimations leaves the animation choice to the implementation.
     */
    fun navigateToFragment(destination: Fragment, fragmentTag: String? = null, overrideAnimations: IntArray? = null)

    fun showDialog(dialog: DialogFragment)

    /**
     * Starts the activity of the intent [asyncIntent] emits; its errors are the controller's to show.
     */
    fun navigateToAsyncIntent(asyncIntent: Single<Intent>)

    /**
     * Turns [target] into the phone's or the TV's screen for it.
     */
    fun navigateTo(target: NavigationTarget) {
        // An async intent has no fragment, so it is handled before a screen is looked up.
        if (target is NavigationTarget.AsyncIntent) {
            navigateToAsyncIntent(target.intent)
            return
        }
        // The device type alone decides between the phone and the TV screen.
        val screen = screenFor(target, isTv = Device.type == Device.Type.TV)
        // A product's page is tagged with its product, so the page already shown for it is kept
        val tag = (screen as? TvodDetailsFragment)?.arguments?.getLong(ItemDetailsFragment.ITEM_ID_EXTRA)?.let { "product $it" }
        // A target without a screen is only logged; nothing is shown.
        if (screen != null) navigateToFragment(screen, tag) else debugLog("No screen for $target")
    }

    /**
     * Null while the app has no screen for [target] yet.
     */
    private fun screenFor(target: NavigationTarget, isTv: Boolean): Fragment? = when (target) {
        is NavigationTarget.Video -> if (isTv) TvPlaybackFragment(target.id, target.contextParent) else VideoDetailsFragment.newInstance(
            target.id, target.contextParent, displayOptions = target.displayOptions.toTypedArray()
        )
        // TV: the event's details, whose call to action plays its latest video.
        is NavigationTarget.LiveEvent -> if (isTv) TvItemDetailsFragment.newInstance(ItemContext(LiveEvent(target.id), target.contextParent))
        else VideoDetailsFragment.newInstanceForLiveEvent(target.id, target.contextParent)
        is NavigationTarget.Details -> if (isTv) TvItemDetailsFragment.newInstance(target.itemContext) else when (val item = target.itemContext.item) {
            is OTTProduct -> TvodDetailsFragment.newInstance(item.id)
            else -> CollectionDetailsFragment.newInstance(item.id)
        }
        // The gates pick their phone or TV steps themselves.
        is NavigationTarget.Gate -> gateFor(target, isTv)
        is NavigationTarget.AsyncIntent -> null
    }

    /**
     * The TV buys on its purchase screen, the phone on the first product's page (a guest meets the welcome gate
     * instead): both show the store's offers.
     */
    private fun gateFor(target: NavigationTarget.Gate, isTv: Boolean): Fragment? = when (target) {
        is NavigationTarget.Gate.SignIn -> AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_IN)
        is NavigationTarget.Gate.SignUp -> AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_UP)
        is NavigationTarget.Gate.CompleteRegistration -> AuthGateFragment.newInstance(AuthGateFragment.FirstStep.RESUME_ASSOCIATION)
        is NavigationTarget.Gate.Roadblock -> RoadblockGateFragment()
        is NavigationTarget.Gate.Subscription -> SubscriptionGateFragment()
        // Parental is an object, so it is matched by value, not with is.
        NavigationTarget.Gate.Parental -> ParentalGateFragment()
        is NavigationTarget.Gate.Purchase -> when {
            // The TV always gets its purchase screen, signed in or not.
            isTv -> TvPurchaseProductFragment.newInstance(target.products)
            // A guest on the phone gets the roadblock. Otherwise the first product's page opens,
            // and with no products there is no screen.
            !VHXApplication.preferences.isLoggedIn -> RoadblockGateFragment()
            else -> target.products.firstOrNull()?.let { TvodDetailsFragment.newInstance(it.id) }
        }
    }
}

/**
 * The activity under this context, when it navigates.
 */
internal val Context.navigationController: NavigationController?
    get() = this as? NavigationController ?: (this as? ContextWrapper)?.baseContext?.navigationController
