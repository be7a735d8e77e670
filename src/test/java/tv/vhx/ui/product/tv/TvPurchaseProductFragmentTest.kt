/*
 * Drives the TV purchase screen. With no store offer for a rental, it shows the unavailable text
 * and the product title but neither a buy nor a rent button. When the store reports a failed
 * purchase, dismissing the error dialog closes the TVOD gate and brings back the buy button. The
 * failure is handed straight to AmazonBillingApi.onPurchaseResponse as a response built with the
 * Amazon IAP builders.
 */
package tv.vhx.ui.product.tv

import android.view.View
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder
import com.amazon.device.iap.internal.model.UserDataBuilder
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.RequestId
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import tv.vhx.R
import tv.vhx.api.StandInApi
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.billing.AmazonBillingApi
import tv.vhx.billing.BillingViewModel
import tv.vhx.billing.storeOffers
import tv.vhx.navigation.NavigationTarget
import tv.vhx.testing.awaitUntil
import tv.vhx.testing.withText
import tv.vhx.tv.openTvHome
import tv.vhx.ui.access.TvodGateFragment
import tv.vhx.ui.item.ItemContext

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvPurchaseProductFragmentTest {

    @get:Rule
    val api = StandInApi()

    @Test
    fun withoutTheStoresAnswerNothingIsOfferedAndTheScreenSaysSo() {
        val activity = openTvHome()
        // In the test data, product 204's title shows as "The Long Road (rental)".
        val rental = OTTProduct().apply { id = 204 }
        activity.navigateTo(NavigationTarget.Gate.Purchase(ItemContext(Collection(106), null), listOf(rental), Screen.COLLECTION_DETAIL))

        val screen = activity.window.decorView
        awaitUntil { screen.withText(activity.getString(R.string.product_purchase_unavailable_text)) != null }
        awaitUntil { screen.withText("The Long Road (rental)") != null }
        // Fails if either button shows.
        assertFalse(screen.findViewById<View>(R.id.buy_button).isShown || screen.findViewById<View>(R.id.rent_button).isShown)
    }

    @Test
    fun aPurchaseTheStoreFailsLeadsBackToTheOffer() {
        api.signIn("alice@mail.example", "alice-pass-1")
        val activity = openTvHome()
        val product = OTTProduct().apply { id = 201 }
        // Here the item context is the product itself, unlike the collection context used for the
        // rental.
        activity.navigateTo(NavigationTarget.Gate.Purchase(ItemContext(product, null), listOf(product), Screen.COLLECTION_DETAIL))
        val store = BillingViewModel.billingApi as AmazonBillingApi
        val buyButton = { activity.window.decorView.findViewById<View>(R.id.buy_button) }
        // storeOffers is called again on every poll until the buy button for product 201 shows, so
        // the offer is in place whenever the screen reads it.
        awaitUntil {
            storeOffers("tv.vhx.product.201.buy", "Ocean Worlds", "$9.99")
            buyButton()?.isShown == true
        }
        buyButton().performClick()
        // The failed response is sent only once the TvodGateFragment opened by the buy click has
        // its view.
        awaitUntil { activity.supportFragmentManager.fragments.any { it is TvodGateFragment && it.view != null } }

        // A FAILED status with a new RequestId and user data, delivered as the store's callback
        // would be.
        store.onPurchaseResponse(PurchaseResponseBuilder().setRequestId(RequestId()).setRequestStatus(PurchaseResponse.RequestStatus.FAILED)
            .setUserData(UserDataBuilder().setUserId("store-user").setMarketplace("US").build()).build())
        awaitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Dismissing the error dialog is what leads back: the gate must then leave and the buy
        // button show again.
        ShadowDialog.getLatestDialog().dismiss()
        awaitUntil { activity.supportFragmentManager.fragments.none { it is TvodGateFragment } && buyButton().isShown }
    }
}
