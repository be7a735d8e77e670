/*
 * Builds the plan-selection step of the subscription gate: it inflates the plans layout, picks
 * disclaimer, title and description text from the device type, the install store, the brand
 * settings and whether the user is renewing, and wires the buttons. Every action button ends in
 * verifyPurchase from the parent class, and only the plan buttons first store a BuyInfo bundle in
 * pendingBundle. The overridden receipt and customer hooks then choose the next gate step, and
 * onNoReceiptFound forwards pendingBundle when one is set. Plan buttons stay unwired until the
 * billing view model publishes product data, which setupSubscriptions observes.
 */
package tv.vhx.ui.subscription.stepviews

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import io.reactivex.android.schedulers.AndroidSchedulers

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.billing.BillingProduct
import tv.vhx.controllers.UserController
import tv.vhx.dialog.showRestoreMessage
import tv.vhx.dialog.showStoreUnavailableError
import tv.vhx.extension.underline
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.access.RestoreStepFragment
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.ui.subscription.utils.IconDescriptionButton
import tv.vhx.ui.subscription.utils.formattedDescription
import tv.vhx.ui.subscription.utils.formattedTitle
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager

class PlansStepFragment: RestoreStepFragment() {

    /**
     * Holds the BuyInfo of the last tapped plan. When it is non-null, onNoReceiptFound turns a
     * missing receipt into a purchase request instead of the parent's default handling.
     */
    private var pendingBundle: Bundle? = null

    override val screen: Screen
        get() {
            // This value is also passed to the analytics call in onPurchaseButtonPressed, so taps
            // are reported under the renewal screen for returning users.
            return if (renewingSubscription) Screen.RENEWAL_GATE else Screen.PLAN_SELECTION
        }

    private val renewingSubscription: Boolean
        get() = !UserController.getNeverSubscribed()

    override fun createContentView(container: ViewGroup) {
        View.inflate(context, R.layout.subscription_plans_layout, container)
        // Both branches use the same notice string and differ only in which parent setup method
        // lays it out.
        when {
            Device.isTv -> {
                setupTvDisclaimer(R.string.subscription_terms_and_privacy_notice_text)
            }
            else -> {
                setupPhoneDisclaimer(R.string.subscription_terms_and_privacy_notice_text)
            }
        }

        findViewById<TextView>(R.id.subscription_plans_terms_button)?.apply {
            // The disclaimer follows the store the app was installed from, and the brand's app
            // name is filled into the format string.
            val disclaimerId = if (VHXApplication.wasInstalledFromAmazon) R.string.subscription_plans_subscription_disclaimer_text_amazon else R.string.subscription_plans_subscription_disclaimer_text_google
            this.text = String.format(VHXApplication.context.getString(disclaimerId), Branded.getAppName())
        }

        val freeButton = findViewById<View>(R.id.subscription_plans_free_account_button)
        freeButton?.let {
            // One second, 1000 ms. On mobile the button ignores taps for this long after each
            // press.
            val delay = TimeUnit.SECONDS.toMillis(1)
            it.setOnClickListener {
                // Block repeated taps on mobile for a short while
                if (Device.isMobile) {
                    it.isClickable = false
                    it.postDelayed({ it.isClickable = true }, delay)
                }
                // This does not touch pendingBundle, so a plan tapped earlier in this fragment
                // still decides the outcome of onNoReceiptFound.
                verifyPurchase(lifecycleScope)
            }
        }

        findViewById<View>(R.id.subscription_plans_sign_in)?.let {
            // Sign-in is offered only to users who are not logged in.
            it.visibility = if (VHXApplication.preferences.isLoggedIn) View.GONE else View.VISIBLE
            ThemeManager.tintBackground(it)

            val delay = TimeUnit.SECONDS.toMillis(1)
            it.setOnClickListener {
                if (Device.isMobile) {
                    it.isClickable = false
                    it.postDelayed({ it.isClickable = true }, delay)
                }
                verifyPurchase(lifecycleScope)
            }
        }

        findViewById<View>(R.id.subscription_plans_already_subscribed_label)?.let {
            it.visibility = if (renewingSubscription) View.VISIBLE else View.GONE
        }

        findViewById<View>(R.id.subscription_plans_restore_button)?.apply {
            val restoreButton = this
            if (this is TextView) {
                text = context.getString(R.string.subscription_restore_button).underline()
            }
            val delay = TimeUnit.SECONDS.toMillis(1)
            setOnClickListener {
                if (Device.isMobile) {
                    it.isClickable = false
                    // Re-enables through the captured restoreButton, which is the same view as it.
                    it.postDelayed({ restoreButton.isClickable = true }, delay)
                }
                verifyPurchase(lifecycleScope)
            }
            // Restore is offered only to renewing users, the same as the already-subscribed label.
            this.visibility = if (renewingSubscription) View.VISIBLE else View.GONE
        }

        // Setup title
        val title = if (renewingSubscription) VHXApplication.context.getString(R.string.subscription_plans_renew_title_text) else VHXApplication.context.getString(R.string.subscription_plans_title_text)
        setTitle(title)

        // Setup description
        if (renewingSubscription) {
            // The branches are checked in order: renewal text first, then no text for free brands,
            // then per device. Fire TV is tested before the general TV branch, so it gets the
            // Amazon text whenever both flags hold.
            setDescription(R.string.general_renew_message_tv_text)
        } else if (Branded.isFree()) {
            setDescription(null)
        } else {
            if (Device.isFireTv) {
                if (Branded.getFreeTrial()) {
                    setDescription(R.string.subscription_plans_subscription_disclaimer_trial_tv_text_amazon)
                } else {
                    setDescription(R.string.subscription_plans_subscription_disclaimer_tv_text_amazon)
                }
            } else if (Device.isTv) {
                if (Branded.getFreeTrial()) {
                    setDescription(R.string.subscription_plans_subscription_disclaimer_trial_tv_text_google)
                } else {
                    setDescription(R.string.subscription_plans_subscription_disclaimer_tv_text_google)
                }
            } else if (Device.isMobile) {
                if (Branded.getFreeTrial()) {
                    setDescription(R.string.subscription_plans_description_text_free_trial)
                } else {
                    setDescription(R.string.subscription_description_text)
                }
            } else {
                setDescription(null)
            }
        }

        setupSubscriptions()

        container?.findViewById<View>(R.id.branded_start_layout)?.let {  startLayout ->
            startLayout.post {
                startLayout.requestFocus()
            }
        }
    }

    override fun onNoReceiptFound() {
        // A tapped plan turns "no receipt" into a purchase request that carries its BuyInfo.
        // Without a tapped plan, the parent's handling runs.
        pendingBundle?.let { bundle ->
            sendStepEvent(GateFragment.SKU_PURCHASE_REQUESTED, bundle)
        } ?: run {
            super.onNoReceiptFound()
        }
    }

    override fun onNoCustomerAssociatedFound() {
        // A logged-in user only needs the existing purchase linked to the account. A logged-out
        // user with pending subscription receipt data, or with an unknown pending purchase, is
        // shown a dialog whose accept action asks for an account.
        if (VHXApplication.preferences.isLoggedIn) {
            // He's signed in but the purchase needs to be associated.
            // Let's try to associate it again.
            sendStepEvent(SubscriptionGateFragment.ASSOCIATION_REQUESTED)
        } else if (VHXApplication.preferences.unsentReceiptData?.isSubscription == true) {
            showRestoreMessage(
                getString(R.string.subscription_sign_up_dialog_already_subscribed_title_error),
                VHXApplication.getString(R.string.subscription_sign_up_dialog_pending_subscription_message_error),
                {
                    // User accepted position, sign him up
                    sendStepEvent(SubscriptionGateFragment.ACCOUNT_REQUIRED)
                }
            )
        } else {
            // We don't know anything about this purchase but it's pending.
            // The other option is to ask him to wait a little for for the store's backend to process the purchase
            // or for him to login (possibly with another user).
            showRestoreMessage(
                getString(R.string.subscription_sign_up_dialog_pending_purchase_title_error),
                VHXApplication.getString(R.string.subscription_sign_up_dialog_pending_purchase_message_error),
                {
                    // User accepted position, sign him up
                    sendStepEvent(SubscriptionGateFragment.ACCOUNT_REQUIRED)
                }
            )
        }
    }

    override fun onCustomerAssociatedFound(customer: CustomerWithOAuth) {
        // If the customer found for the receipt has a different email from the stored user email,
        // the branded already-subscribed text is shown. Otherwise the pending-subscription text is
        // used.
        val message = if (customer.email != VHXApplication.preferences.userEmail) {
            VHXApplication.res.getString(R.string.subscription_sign_up_dialog_already_subscribed_message_error, Branded.getAppName())
        } else {
            VHXApplication.getString(R.string.subscription_sign_up_dialog_pending_subscription_message_error)
        }
        val title = VHXApplication.getString(R.string.subscription_sign_up_dialog_already_subscribed_title_error)
        showRestoreMessage(title, message, {
            // OK
            authViewModel.signCustomerIn(customer)
            AccessApiClient.customerLiveData.value = null
            sendStepEvent(GateFragment.CUSTOMER_FOUND)
        })
    }

    fun onPurchaseButtonPressed(view: View) {
        (view.tag as? BillingProduct)?.let { product ->
            AnalyticsClient.setLastTappedSubscription(
                product,
                !renewingSubscription,
                screen
            )
            val currentSubscriptionId = Branded.getProductId()
            val newSubscriptionId = product.id
            // Pairs the brand's current product id with the tapped one. For example, a current
            // monthly id and a tapped yearly product give BuyInfo(monthly id, yearly id).
            val buyInfo = GateFragment.BuyInfo(currentSubscriptionId, newSubscriptionId)
            pendingBundle = bundleOf(GateFragment.BUY_INFO to buyInfo)
            verifyPurchase(lifecycleScope)
        }
    }

    private fun setupSubscriptions() {

        val billingViewModel = billingViewModel

        // Applies only to paid brands with no product data yet. After a 4000 ms loading wait, if
        // the data is still null, a store-unavailable error is shown, and accepting it backs out
        // of the screen on the main thread.
        if (Branded.isPaid() && billingViewModel.subscriptionsLiveData.value == null) {
            lifecycleScope.launchWhenResumed {
                // The inner launch is a separate coroutine. The wait and the check inside it are
                // not paused when the fragment leaves the resumed state.
                lifecycleScope.launch(Dispatchers.Main) {
                    showLoading()
                    delay(4000)
                    if (billingViewModel.subscriptionsLiveData.value == null) {
                        showStoreUnavailableError {
                            // User accepted, exit from subscriptions.
                            AndroidSchedulers.mainThread().scheduleDirect {
                                activity?.onBackPressed()
                            }
                        }
                    }
                }
            }
        }

        // Each emission configures the monthly and the yearly product separately, and either may
        // be missing.
        billingViewModel.subscriptionsLiveData.observe(viewLifecycleOwner) { subscriptionsInfo ->
            subscriptionsInfo?.let {
                it.monthly?.let { subscription ->
                    setupForSubscription(subscription)
                }
                it.yearly?.let { subscription ->
                    setupForSubscription(subscription)
                }
            }
        }
    }

    private val monthlyButton: View?
        get() = findViewById(R.id.subscription_plans_monthly_button)
    private val yearlyButton: View?
        get() = findViewById(R.id.subscription_plans_yearly_button)

    private fun setupForSubscription(subscription: BillingProduct?) {
        // The target view is chosen by matching the product id against the brand's monthly and
        // yearly ids. Any other id, including null, returns without changes.
        val view = when (subscription?.id) {
            Branded.getMonthlySubscriptionId() -> monthlyButton
            Branded.getYearlySubscriptionId() -> yearlyButton
            else -> return
        }
        // Only these two view types receive formatted title and description text. Other view types
        // keep their layout text but are still tagged, shown and wired.
        when (view) {
            is IconDescriptionButton -> {
                view.title = subscription.formattedTitle(
                    renewingSubscription
                )
                view.description = subscription.formattedDescription(renewingSubscription)
            }
            is TvIasActionView -> {
                view.title = subscription.formattedTitle(
                    renewingSubscription
                )
                view.description = subscription.formattedDescription(renewingSubscription)
            }
        }
        // onPurchaseButtonPressed reads this tag to learn which product was tapped.
        view?.tag = subscription
        view?.visibility = View.VISIBLE // show it as soon as it's ready

        view?.let {
            val delay = TimeUnit.SECONDS.toMillis(1)
            it.setOnClickListener {
                if (Device.isMobile) {
                    it.isClickable = false
                    it.postDelayed({ it.isClickable = true }, delay)
                }
                onPurchaseButtonPressed(it)
            }
        }
        ThemeManager.tintBackground(view)

        // If a yearly button exists but is not visible after this call, the free account button is
        // hidden. For example, when only a monthly product arrives, the free option disappears.
        val yearly = yearlyButton
        if (yearly != null && yearly.visibility != View.VISIBLE) {
            findViewById<View>(R.id.subscription_plans_free_account_button)?.let {
                it.visibility = View.GONE
            }
        }
    }

}
