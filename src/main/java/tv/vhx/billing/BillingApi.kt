package tv.vhx.billing

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import io.reactivex.subjects.PublishSubject

/**
 * A store the app sells through. Requests are answered through the subjects and the live data.
 */
abstract class BillingApi {

    /**
     * The in-app products of the last request.
     */
    val inAppsSubject: PublishSubject<Set<BillingProduct>> = PublishSubject.create()

    /**
     * The outcome of a purchase started with [buy]. [BillingViewModel.purchase] treats only a
     * SUCCESS that carries a receipt as bought.
     */
    val purchaseSubject: PublishSubject<PurchaseResult> = PublishSubject.create()

    /**
     * The user's subscription receipts still in force, newest first.
     */
    val subscriptionPurchasesSubject: PublishSubject<List<ReceiptData>> = PublishSubject.create()

    val inAppPurchasesSubject: PublishSubject<List<ReceiptData>> = PublishSubject.create()

    val subscriptionsLiveData = MutableLiveData<SubscriptionsBillingProducts>()

    abstract fun requestSubscriptions()

    /**
     * Answered through [inAppsSubject].
     */
    abstract fun requestInApps(inAppIds: List<String>)

    abstract fun buy(targetActivity: Activity, billingSku: String, productId: Long)

    /**
     * Called only once the service has accepted the receipt, and never before.
     */
    abstract fun acknowledgePurchase(receiptData: ReceiptData)

    /**
     * Answered through [subscriptionPurchasesSubject], which [BillingViewModel.restorePurchases]
     * reads.
     */
    abstract fun requestPurchases()

    companion object {
        /**
         * A receipt a QA build keeps to send again when the store answers a purchase without one.
         */
        var qaReceiptDataToResend: ReceiptData? = null
    }
}
