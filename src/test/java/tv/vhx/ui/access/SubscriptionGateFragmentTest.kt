/*
 * Checks that when the billing store has given no subscriptions, a signed-in user who opens the
 * subscription gate from home gets the store-unavailable error dialog and sees neither the monthly
 * nor the yearly plan button.
 */
package tv.vhx.ui.access

import android.view.View
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import tv.vhx.R
import tv.vhx.api.StandInApi
import tv.vhx.api.analytics.Screen
import tv.vhx.billing.BillingViewModel
import tv.vhx.home.openHome
import tv.vhx.navigation.NavigationTarget
import tv.vhx.testing.awaitUntil
import tv.vhx.testing.awaitValue
import tv.vhx.testing.withText

@RunWith(RobolectricTestRunner::class)
class SubscriptionGateFragmentTest {

    @get:Rule
    val api = StandInApi()

    @Test
    fun anUnpaidStoreOffersNoPlanAndSaysSo() {
        // The store has not answered (other tests may have answered for it)
        BillingViewModel.billingApi.subscriptionsLiveData.value = null
        // Signed in, so that navigating to the subscription gate reaches the plans rather than an
        // auth step.
        api.signIn("alice@mail.example", "alice-pass-1")
        val activity = openHome().get()
        // Navigation waits until the splash fragment leaves.
        awaitUntil { activity.supportFragmentManager.findFragmentByTag("SPLASH_SCREEN_TAG") == null }

        // As a signed-in user's Subscribe opens it (GateActionRouter)
        activity.navigateTo(NavigationTarget.Gate.Subscription(Screen.NONE))
        val screen = activity.window.decorView
        // The plan buttons are found even while hidden, so their presence only marks the gate as
        // laid out; visibility is checked after the dialog.
        awaitUntil { screen.findViewById<View>(R.id.subscription_plans_monthly_button) != null }

        val dialog = awaitValue { ShadowDialog.getLatestDialog() as? AlertDialog }
        assertNotNull(dialog.window!!.decorView.withText(activity.getString(R.string.subscription_store_unavailable_title_error)))
        // Both plan buttons must be hidden, since no subscription offer came from the store.
        assertFalse(screen.findViewById<View>(R.id.subscription_plans_monthly_button).isShown)
        assertFalse(screen.findViewById<View>(R.id.subscription_plans_yearly_button).isShown)
    }
}
