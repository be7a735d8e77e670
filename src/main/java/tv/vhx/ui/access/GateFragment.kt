/*
 * Acts as the shared base for full-screen gate screens. Each gate keeps a stack of StepFragment
 * steps in its child fragment manager inside gate_fragment_content, and swaps itself for other
 * gates in the parent's gate_container. Steps are pushed with navigateTo, usually starting from
 * openFirstStep. On mobile, back presses go through onBackPressed, and on TV through a dispatcher
 * callback. Either way, steps are popped while more than one remains, and then the gate itself
 * goes. closeGateStack unwinds the activity's back stack to a chosen gate. compositeDisposable
 * holds the site config refresh started in onResume and is cleared in onDestroyView.
 */
package tv.vhx.ui.access

import android.content.res.Configuration
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.annotation.IdRes
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import java.util.concurrent.TimeUnit
import kotlinx.parcelize.Parcelize
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.extension.fadeIn
import tv.vhx.extension.fadeOut
import tv.vhx.extension.onClick
import tv.vhx.extension.popBackStackAllowingStateLoss
import tv.vhx.extension.scaleTopCenter
import tv.vhx.extension.stackTag
import tv.vhx.routing.ParentalStepGate
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager

abstract class GateFragment : BaseFragment() {

    /**
     * clear() disposes the current subscriptions but leaves the container usable, so later resumes
     * can add new ones after the view is recreated.
     */
    protected val compositeDisposable = CompositeDisposable()

    /**
     * Looked up on every access, so it is null before the view exists and after it is destroyed.
     */
    private val backgroundImageView: ImageView?
        get() = findViewById(R.id.gate_fragment_background)

    private val contentContainer: ViewGroup?
        get() = findViewById(R.id.gate_fragment_content)

    /**
     * Upper bound for the content width on non-TV devices, in pixels. It is resolved lazily
     * because resources need an attached context.
     */
    private val contentMaxWidth: Int by lazy { resources.getDimensionPixelSize(R.dimen.subscription_step_max_width) }

    /**
     * Registered only on TV. With more than one step in the child stack it pops one step. At the
     * root step it disables itself and re-dispatches to the activity, so the press reaches the
     * next handler instead of coming back here. Nothing in this class enables it again.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (childFragmentManager.backStackEntryCount > 1) {
                childFragmentManager.popBackStackAllowingStateLoss()
            } else {
                isEnabled = false
                activity?.onBackPressed()
            }
        }
    }

    /**
     * Product id and SKU packed as a Parcelable so they can travel in arguments.
     * navigateToAuthGate forwards it for TVOD and subscription gates.
     */
    @Parcelize
    data class BuyInfo(
        val productId: Long,
        val sku: String
    ) : Parcelable

    /**
     * Each entry names one button view in gate_fragment. setVisibleNavButtons walks every entry to
     * decide which ones are shown.
     */
    enum class NavButton(@IdRes val viewId: Int) {
        BACK(R.id.gate_fragment_back_button),
        CLOSE(R.id.gate_fragment_close_button),
        SIGN_OUT(R.id.gate_fragment_logout_button),
        FINISH_LATER(R.id.gate_fragment_finish_later_button)
    }

    /**
     * Code that matches on these keys sees only the string values. Several values differ from
     * their constant names; for example, CUSTOMER_FOUND is "GateFragment.restoreRequested".
     */
    companion object {
        const val CLOSE_AND_NAVIGATE_TO_ITEM = "GateFragment.closeAndNavigateToItem"
        const val ITEM = "GateFragment.navigateToItem"
        const val BUY_INFO = "SubscriptionGateFragment.buyInfo"
        const val STEP_EVENT = "GateFragment.stepEvent"
        const val SIGN_IN_EMAIL_PASSWORD_REQUESTED = "GateFragment.signInEmailPasswordRequested"
        const val SIGN_IN_REQUESTED = "GateFragment.signInRequested"
        const val SIGN_UP_REQUESTED = "GateFragment.signUpRequested"
        const val ACCOUNT_SETUP = "GateFragment.accountSetup"
        const val SKU_PURCHASE_REQUESTED = "GateFragment.skuPurchaseRequested"
        const val RESUME_ASSOCIATION = "GateFragment.resumeAssociation"
        const val FINISH_LATER = "GateFragment.retryAssociationLater"
        const val RESET_PASSWORD = "GateFragment.resetPassword"
        const val ALL_SET = "GateFragment.allSet"
        const val RECEIPT_ASSOCIATED = "GateFragment.receiptAssociated"
        const val USER_RETRIED = "GateFragment.userRetried"
        const val CUSTOMER_FOUND = "GateFragment.restoreRequested"
        const val ASSOCIATION_ERROR = "GateFragment.associationError"
        const val SIGN_OUT = "GateFragment.signOut"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On TV, back handling goes through this lifecycle-bound callback. onBackPressed is for
        // other devices and throws on TV.
        if (Device.type == Device.Type.TV) {
            // add our back press callback
            activity?.onBackPressedDispatcher?.also {
                it.addCallback(this, onBackPressedCallback)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflate(inflater, R.layout.gate_fragment, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each button calls an overridable hook. A button missing from the layout gives null, so
        // it is skipped.
        getView(NavButton.BACK)?.onClick { onBackPressed() }
        getView(NavButton.CLOSE)?.onClick { onCloseRequested() }
        getView(NavButton.SIGN_OUT)?.onClick { onSignOutRequested() }
        getView(NavButton.FINISH_LATER)?.onClick { onFinishLaterRequested() }

        // Sized with no step here, so the ParentalStepGate widening applies only once navigateTo
        // passes a step.
        updateContainerWidth()
        backgroundImageView?.scaleTopCenter()
    }

    override fun onResume() {
        super.onResume()
        updateSiteConfigIfNeeded()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        compositeDisposable.clear()
    }

    /**
     * Not used on TV. Example: the smaller screen dimension is 1080 and contentMaxWidth is 600, so
     * the width becomes 600, or MATCH_PARENT for a ParentalStepGate. If the smaller dimension is
     * 500, the width stays 500 whatever the step.
     */
    private fun updateContainerWidth(stepFragment: StepFragment? = null) {
        if (Device.type != Device.Type.TV) {
            var maxWidth = Device.smallerScreenDimension

            contentContainer?.layoutParams?.also {
                if (maxWidth > contentMaxWidth) {
                    maxWidth = if (stepFragment is ParentalStepGate) ViewGroup.LayoutParams.MATCH_PARENT else contentMaxWidth
                }

                it.width = maxWidth
            }
        }
    }

    /**
     * A fetch time of zero means no fetch is recorded, so nothing happens. Otherwise a refresh
     * starts once 10 whole minutes have passed: 9m59s truncates to 9 and is skipped. The empty
     * subscriber ignores both the result and any error.
     */
    private fun updateSiteConfigIfNeeded() {
        if (AccessApiClient.getLastConfigFetchTime() > 0) {
            val now = System.currentTimeMillis()
            val timeBetween = now - AccessApiClient.getLastConfigFetchTime()
            if (TimeUnit.MILLISECONDS.toMinutes(timeBetween) >= 10) {
                val disposable = AccessApiClient.updateSiteConfig().subscribe { _, _ -> }
                disposable.addTo(compositeDisposable)
            }
        }
    }

    /**
     * Runs only when the child stack is empty, so a restored stack does not get a second first
     * step. The lambda means the step is built only when it is needed.
     */
    open fun openFirstStep(getFirstStep: () -> StepFragment) {
        if (childFragmentManager.backStackEntryCount == 0) {
            navigateTo(getFirstStep())
        }
    }

    /**
     * Hides every current child before the replace. Each step is added to the back stack under its
     * stackTag and is also tagged with it, and findTopStepFragment depends on both. The returned
     * transaction is already committed. commitAllowingStateLoss lets this run after the state has
     * been saved.
     */
    protected open fun navigateTo(stepFragment: StepFragment, launchAnimation: LaunchAnimation? = LaunchAnimation.FADE): FragmentTransaction {
        val transaction = childFragmentManager.beginTransaction()
        launchAnimation?.applyToTransaction(transaction)

        // hide current visible fragments
        childFragmentManager.fragments.forEach {
            transaction.hide(it)
        }

        updateContainerWidth(stepFragment)

        transaction
            .replace(R.id.gate_fragment_content, stepFragment, stepFragment.stackTag)
            .addToBackStack(stepFragment.stackTag)
            .setReorderingAllowed(true)
            .commitAllowingStateLoss()

        // A step that disallows navigation hides all nav buttons. On non-mobile devices this does
        // nothing.
        if (!stepFragment.allowNavigation) {
            setVisibleNavButtons(null, null)
        }

        return transaction
    }

    /**
     * Swaps the whole gate in the parent's gate_container. With addToBackStack false, the gate
     * being replaced cannot be returned to with back.
     */
    protected fun navigateTo(gateFragment: GateFragment, launchAnimation: LaunchAnimation? = LaunchAnimation.GATE, addToBackStack: Boolean = true): FragmentTransaction {
        val transaction = parentFragmentManager.beginTransaction()
        launchAnimation?.applyToTransaction(transaction)

        transaction
            .replace(R.id.gate_container, gateFragment, gateFragment.stackTag)
            .apply { if (addToBackStack) addToBackStack(gateFragment.stackTag) }
            .setReorderingAllowed(true)
            .commitAllowingStateLoss()

        return transaction
    }

    /**
     * Keeps the purchase context (buyInfo) when a TVOD or subscription gate sends the user to sign
     * in.
     */
    protected open fun navigateToAuthGate(firstStep: AuthGateFragment.FirstStep): FragmentTransaction {
        return when (this) {
            is TvodGateFragment -> navigateTo(AuthGateFragment.newInstance(firstStep, buyInfo))
            is SubscriptionGateFragment -> navigateTo(AuthGateFragment.newInstance(firstStep, buyInfo))
            else -> navigateTo(AuthGateFragment.newInstance(firstStep))
        }
    }

    fun updateNavigationButtons(hasBackButton: Boolean, hasCloseButton: Boolean) {
        setVisibleNavButtons(if (hasBackButton) NavButton.BACK else null, if (hasCloseButton) NavButton.CLOSE else null)
    }

    /**
     * Runs only on mobile. Any button not named fades out, so (null, null) hides all four.
     */
    fun setVisibleNavButtons(leftNavButton: NavButton?, rightNavButton: NavButton?) {
        if (Device.isMobile) {
            NavButton.entries.forEach {
                if (it != leftNavButton && it != rightNavButton) {
                    getView(it)?.fadeOut()
                } else {
                    getView(it)?.fadeIn()
                }
            }
        }
    }

    /**
     * Collects the activity's back-stack names and picks a destination in order. Welcome or
     * Roadblock comes first, but only if content can be shown. Then Parental, then Subscription,
     * then the topmost TVOD entry, then Auth. Example: the stack is Welcome, Auth, Subscription
     * and the user is logged in. Everything down to and including Welcome is popped.
     */
    protected open fun closeGateStack() {
        activity?.supportFragmentManager?.also { fm ->
            val backStackNames = (0 until fm.backStackEntryCount).map {
                fm.getBackStackEntryAt(it).name
            }

            var destination: String? = null
            val prefs = VHXApplication.preferences
            val shouldShowContent = prefs.isBrowsingEnabled || prefs.isLoggedIn

            // most recent TVOD gate entry, if any
            backStackNames.lastOrNull { it?.startsWith(TvodGateFragment.stackTag) == true }?.also {
                destination = it
            }

            if (shouldShowContent && backStackNames.contains(WelcomeGateFragment.stackTag)) {
                destination = WelcomeGateFragment.stackTag
            } else if (shouldShowContent && backStackNames.contains(RoadblockGateFragment.stackTag)) {
                destination = RoadblockGateFragment.stackTag
            } else if (backStackNames.contains(ParentalGateFragment.stackTag)) {
                destination = ParentalGateFragment.stackTag
            } else if (backStackNames.contains(SubscriptionGateFragment.stackTag)) {
                destination = SubscriptionGateFragment.stackTag
            } else if (destination == null) {
                if (backStackNames.contains(AuthGateFragment.stackTag)) {
                    destination = AuthGateFragment.stackTag
                } else {
                    // With no gate to unwind to, only the top entry is popped, and on TV not even
                    // that.
                    if (!Device.isTv) {
                        fm.popBackStackAllowingStateLoss()
                    }

                    return
                }
            }

            fm.popBackStack(destination, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    /**
     * The top step gets the press first. The gate pops only if the step did not handle it and the
     * back button is visible. It returns false when neither applies, leaving the press to the
     * caller.
     */
    override fun onBackPressed(): Boolean {
        if (Device.type == Device.Type.TV) {
            TODO("make sure this is never called on TVs")
        }

        val topFragment = findTopStepFragment()
        val handled = topFragment?.onBackPressed() == true

        var shouldPopBackStack = false
        getView(NavButton.BACK)?.also { backButton ->
            if (backButton.visibility == View.VISIBLE) {
                shouldPopBackStack = true
            }
        }

        if (!handled && shouldPopBackStack) {
            // With one step left, the gate itself is popped instead of leaving an empty content
            // container.
            if (childFragmentManager.backStackEntryCount > 1) {
                childFragmentManager.popBackStackAllowingStateLoss()
            } else {
                parentFragmentManager.popBackStackAllowingStateLoss()
            }
        }

        return handled || shouldPopBackStack
    }

    internal fun onCloseRequested() {
        closeGateStack()
    }

    protected fun onSignOutRequested() {
        homeActivity?.signOut()
    }

    protected fun onFinishLaterRequested() {
        closeGateStack()
    }

    /**
     * Pops this gate's own entry and everything above it in the parent stack.
     */
    protected fun closeCurrentGate() {
        parentFragmentManager.popBackStack(stackTag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /**
     * Reloads the background from the theme attribute, so the drawable matches the new
     * configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        backgroundImageView?.also {
            it.setImageResource(
                ThemeManager.getAttributeDrawable(
                    it.context,
                    R.attr.subscriptionBackground
                )
            )
        }
    }

    /**
     * Takes the name of the top child back-stack entry and looks up the fragment with that tag. It
     * recurses into a nested gate, and anything that is not a StepFragment gives null.
     */
    protected fun findTopStepFragment(): StepFragment? {
        val entryCount = childFragmentManager.backStackEntryCount

        if (entryCount > 0) {
            val name = childFragmentManager.getBackStackEntryAt(entryCount - 1).name
            val topFragment = childFragmentManager.findFragmentByTag(name)

            return if (topFragment is GateFragment) {
                topFragment.findTopStepFragment()
            } else {
                topFragment as? StepFragment
            }
        }

        return null
    }

    protected fun getView(navButton: NavButton): View? {
        return findViewById(navButton.viewId)
    }
}
