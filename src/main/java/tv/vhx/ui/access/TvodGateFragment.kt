package tv.vhx.ui.access

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.billing.BillingViewModel
import tv.vhx.dialog.showStoreUnavailableError
import tv.vhx.ui.subscription.stepviews.StartStepFragment

/**
 * Buys one product ([buyInfo]) from the store. A logged-out user signs in or up first, and the
 * purchase goes on after that; a signed-in user buys at once, and the gate closes when done.
 */
class TvodGateFragment : StartStepGateFragment() {

    val buyInfo: BuyInfo?
        get() = arguments.buyInfo()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateNavigationButtons(false, true)
        onStartStepEvents()
        val buyInfo = buyInfo
        // A logged-out user starts at sign in or sign up.
        if (!VHXApplication.preferences.isLoggedIn) {
            openFirstStep { StartStepFragment.newInstance(Screen.ROADBLOCK) }
        } else if (buyInfo != null && savedInstanceState == null) {
            BillingViewModel.purchase(requireActivity(), buyInfo.sku, buyInfo.productId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ closeGateStack() }, { showStoreUnavailableError { closeGateStack() } })
                .addTo(compositeDisposable)
        }
    }

    companion object {
        fun newInstance(buyInfo: BuyInfo) = TvodGateFragment().apply {
            arguments = bundleOf(BUY_INFO to buyInfo)
        }
    }
}
