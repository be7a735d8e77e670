/*
 * Drives BillingViewModel through its AmazonBillingApi by calling the store listener's callbacks
 * directly, with responses built by the IAP library's builders. Each test starts a request on the
 * view model, answers it through the listener, then checks the outcome. The outcomes checked are
 * plans published to subscriptionsLiveData, a purchase's receipt sent or kept in preferences as
 * unsentReceiptData, and restored purchases. The api rule signs the user in and is told with
 * acceptReceipt which receipt tokens to take.
 */
package tv.vhx.billing

import android.os.Looper
import com.amazon.device.iap.internal.model.ProductBuilder
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder
import com.amazon.device.iap.internal.model.ReceiptBuilder
import com.amazon.device.iap.internal.model.UserDataBuilder
import com.amazon.device.iap.internal.model.UserDataResponseBuilder
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.ProductType
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.RequestId
import com.amazon.device.iap.model.UserDataResponse
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.TestActivity
import tv.vhx.VHXApplication
import tv.vhx.api.StandInApi
import tv.vhx.controllers.UserController
import tv.vhx.util.Branded

@RunWith(RobolectricTestRunner::class)
class BillingViewModelTest {

    @get:Rule
    val api = StandInApi()

    /**
     * The listener callbacks below are called on this object, so the view model receives them as
     * the store's answers.
     */
    private val store = BillingViewModel.billingApi as AmazonBillingApi
    private val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
    /**
     * The test expects the GB marketplace carried here to give the plans GBP as their currency.
     */
    private val user = UserDataBuilder().setUserId("amazon-user").setMarketplace("GB").build()

    private fun product(sku: String, price: String, trial: String? = null) = ProductBuilder().setSku(sku)
        .setProductType(ProductType.SUBSCRIPTION).setTitle(sku).setDescription(sku).setPrice(price).setFreeTrialPeriod(trial)
        .setSmallIconUrl("").build()

    /**
     * Every receipt is for the monthly subscription; a non-null cancelDate marks it cancelled,
     * which the restore test relies on.
     */
    private fun receipt(id: String, type: ProductType = ProductType.SUBSCRIPTION, cancelDate: Date? = null) = ReceiptBuilder()
        .setReceiptId(id).setSku(Branded.monthlySubscriptionId).setProductType(type).setPurchaseDate(Date()).setCancelDate(cancelDate).build()

    /**
     * Starts a purchase, answers it with the given status and a receipt with the given id, and
     * returns the ReceiptData it emitted. The result is null when the purchase ends or times out
     * without a value.
     */
    private fun purchaseAnswered(status: PurchaseResponse.RequestStatus, receiptId: String): ReceiptData? {
        // Subscribing with test() registers the purchase before the response below is sent, so
        // that response has a waiting caller.
        val purchase = BillingViewModel.purchase(activity, Branded.monthlySubscriptionId, Branded.productId).test()
        store.onPurchaseResponse(PurchaseResponseBuilder().setRequestId(RequestId()).setRequestStatus(status)
            .setUserData(user).setReceipt(receipt(receiptId)).build())
        return purchase.awaitCount(1).values().firstOrNull()
    }

    @Test
    fun plansComeOnlyFromTheStoreInTheMarketplaceCurrencyWithTheCheapest() {
        // No store answers here: no plan, nothing bought
        BillingViewModel.onResume(activity)
        // Runs the main-looper work that onResume posted, so the nulls below describe a settled
        // state and not tasks still waiting to run.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(BillingViewModel.subscriptionsLiveData.value)
        assertNull(VHXApplication.preferences.unsentReceiptData)
        assertFalse(UserController.isSubscriber)

        // The user data answered first carries the marketplace that the plans' currency is checked
        // against.
        store.onUserDataResponse(UserDataResponseBuilder().setRequestId(RequestId())
            .setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(user).build())
        // A Weekly free trial is expected to read as a trial period of 7 days.
        val monthly = product(Branded.monthlySubscriptionId, "£4.99", trial = "Weekly")
        val yearly = product(Branded.yearlySubscriptionId, "£39.99")
        store.onProductDataResponse(ProductDataResponseBuilder().setRequestId(RequestId())
            .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL)
            .setProductData(mapOf(monthly.sku to monthly, yearly.sku to yearly)).build())
        shadowOf(Looper.getMainLooper()).idle()

        val plans = BillingViewModel.subscriptionsLiveData.value!!
        assertEquals("GBP", plans.yearly?.currencyCode)
        assertEquals(39.99, plans.yearly?.priceValue)
        // Monthly is the cheapest plan at 4.99 against 39.99, and it is also the plan that has the
        // trial.
        assertEquals(monthly.sku, plans.cheapestPlan?.id)
        assertEquals(7, plans.cheapestPlanWithFreeTrial?.trialPeriod)
    }

    @Test
    fun sendsTheReceiptOfAPurchaseAndKeepsItUntilTheServiceAcceptsIt() {
        api.signIn("bob@mail.example", "bob-pass-2")
        api.acceptReceipt("receipt-1")

        // A successful purchase whose receipt is accepted returns that receipt's data, leaves
        // nothing unsent and makes the user a subscriber.
        assertEquals("receipt-1", purchaseAnswered(PurchaseResponse.RequestStatus.SUCCESSFUL, "receipt-1")?.purchaseToken)
        assertNull(VHXApplication.preferences.unsentReceiptData)
        assertTrue(UserController.isSubscriber)

        // Refused: it waits to be sent again
        assertNull(purchaseAnswered(PurchaseResponse.RequestStatus.ALREADY_PURCHASED, "receipt-2"))
        assertEquals("receipt-2", VHXApplication.preferences.unsentReceiptData?.purchaseToken)

        api.acceptReceipt("receipt-2")
        // The resend completes off the test's thread, so the check below has to poll.
        BillingViewModel.refreshUnsentReceiptData()
        // Sleeps 20 ms per round only while the receipt is still stored, so it waits at most about
        // one second.
        repeat(50) { if (VHXApplication.preferences.unsentReceiptData != null) Thread.sleep(20) }
        assertNull(VHXApplication.preferences.unsentReceiptData)
    }

    @Test
    fun aFailedPurchaseSendsNothing() {
        // A FAILED answer emits no receipt and stores none to resend.
        assertNull(purchaseAnswered(PurchaseResponse.RequestStatus.FAILED, "receipt-3"))
        assertNull(VHXApplication.preferences.unsentReceiptData)
    }

    @Test
    fun restoresTheNewestSubscriptionLeavingCancelledOnesOut() {
        api.signIn("bob@mail.example", "bob-pass-2")
        api.acceptReceipt("active")
        // The restore is subscribed to before the store answers, so it is waiting for the
        // receipts.
        val restore = BillingViewModel.restorePurchases().test()

        store.onPurchaseUpdatesResponse(PurchaseUpdatesResponseBuilder().setRequestId(RequestId())
            .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(user).setHasMore(false)
            .setReceipts(listOf(receipt("cancelled", cancelDate = Date(0)), receipt("active"))).build())

        // single() also fails if more than one receipt was emitted.
        assertEquals("active", restore.awaitCount(1).values().single().purchaseToken)
    }
}
