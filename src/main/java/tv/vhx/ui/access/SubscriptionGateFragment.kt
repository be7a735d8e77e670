/*
 * Shows the plans step and buys what a step asks for, or what the arguments hold when the gate
 * first opens. Each purchase goes through BillingViewModel, is observed on the main thread and is
 * held in compositeDisposable. Success closes the whole gate stack. Failure takes the loading off
 * the step and shows the store error. An association request refreshes the unsent receipt data,
 * then closes the gates. A user with no account is sent to the auth gate to resume the
 * association.
 */
package tv.vhx.ui.access

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import tv.vhx.api.analytics.Screen
import tv.vhx.billing.BillingViewModel
import tv.vhx.dialog.showStoreUnavailableError
import tv.vhx.ui.subscription.stepviews.PlansStepFragment

/**
 * Offers a signed-in user the plans the store sells and buys the chosen one ([buyInfo] when the
 * gate opens for a purchase that waited for sign-in). Closes once the service accepted the
 * receipt.
 */
class SubscriptionGateFragment : GateFragment() {

    override val screen: Screen = Screen.PLAN_SELECTION

    val buyInfo: BuyInfo?
        get() = arguments.buyInfo()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateNavigationButtons(false, true)
        onStepEvents { event, extras ->
            when (event) {
                // Extras without a BuyInfo are ignored, so nothing is bought.
                SKU_PURCHASE_REQUESTED -> extras.buyInfo()?.let(::purchase)
                ASSOCIATION_REQUESTED -> {
                    BillingViewModel.refreshUnsentReceiptData()
                    closeGateStack()
                }
                ACCOUNT_REQUIRED -> navigateToAuthGate(AuthGateFragment.FirstStep.RESUME_ASSOCIATION)
                CUSTOMER_FOUND -> closeGateStack()
            }
        }
        openFirstStep { PlansStepFragment() }
        // This runs only on the first creation, so a gate recreated with saved state does not
        // start the same purchase again.
        if (savedInstanceState == null) buyInfo?.let(::purchase)
    }

    private fun purchase(buyInfo: BuyInfo) {
        // The step on top when the purchase starts shows the loading, and that same step hides it
        // if the purchase fails.
        val step = findTopStepFragment()
        step?.showLoading()
        BillingViewModel.purchase(requireActivity(), buyInfo.sku, buyInfo.productId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ closeGateStack() }, {
                step?.hideLoading()
                showStoreUnavailableError {}
            })
            .addTo(compositeDisposable)
    }

    companion object {
        const val ASSOCIATION_REQUESTED = "GateFragment.associationRequested"
        const val ACCOUNT_REQUIRED = "SubscriptionGateFragment.accountRequired"

        /**
         * buyInfo reads these arguments back under BUY_INFO.
         */
        fun newInstance(buyInfo: BuyInfo) = SubscriptionGateFragment().apply {
            arguments = bundleOf(BUY_INFO to buyInfo)
        }
    }
}
