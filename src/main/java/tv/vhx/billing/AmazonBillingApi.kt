/*
 * Adapts the Amazon in-app purchasing service to the BillingApi contract. Requests go to
 * PurchasingService, and answers come back asynchronously through the PurchasingListener
 * callbacks. Those callbacks turn Amazon products and receipts into BillingProduct and ReceiptData
 * and push them to the inherited subjects and live data. Construction registers the listener and
 * asks for user data, whose marketplace sets the currency code later read by product conversion.
 * Products converted before that answer carry a null currency. Most request failures are
 * swallowed, and each exception class name is reported to analytics once per instance.
 */
package tv.vhx.billing

import android.app.Activity
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.Product
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.ProductType
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.RequestId
import com.amazon.device.iap.model.UserData
import com.amazon.device.iap.model.UserDataResponse
import java.text.NumberFormat
import java.util.Date
import java.util.Locale
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.util.Branded

class AmazonBillingApi : BillingApi(), PurchasingListener {

    /**
     * Simple class names of exceptions already reported; shared by tryAndLogExceptions and price
     * parsing so each exception type reaches analytics at most once per instance.
     */
    private val sentErrors: MutableList<String> = mutableListOf()
    /**
     * Null until onUserDataResponse runs, or when that response has no marketplace.
     */
    private var currencyCode: String? = null

    companion object {
        /**
         * Lives in the companion, so it is shared by all instances; it only grows, and repeated
         * product responses can add the same SKU again, in which case priceFor returns the
         * earliest entry.
         */
        private val inAppsCache = mutableListOf<BillingProduct>()

        /**
         * Returns the cached price of the in-app product with the given SKU, or null if it is not cached.
         */
        fun priceFor(inAppSku: String): String? {
            return inAppsCache.firstOrNull { it.id == inAppSku }?.price
        }
    }

    init {
        // The listener is registered before getUserData so that the user data answer reaches this
        // instance's onUserDataResponse.
        tryAndLogExceptions {
            PurchasingService.registerListener(VHXApplication.context, this)
            PurchasingService.getUserData()
        }
    }

    override fun requestSubscriptions() {
        tryAndLogExceptions {
            // The parent subscription id is removed from the query; if nothing remains, no request
            // is sent and no product callback follows.
            val skus = (Branded.subscriptionIds - Branded.amazonParentSubscriptionId)
            if (skus.isNotEmpty()) {
                PurchasingService.getProductData(skus)
            }
        }
    }

    override fun requestInApps(inAppIds: List<String>) {
        tryAndLogExceptions {
            if (inAppIds.isNotEmpty()) {
                tryAndLogExceptions {
                    PurchasingService.getProductData(inAppIds.toSet())
                }
            } else {
                // No request means no callback, so an empty set is emitted directly to keep
                // subscribers from waiting.
                inAppsSubject.onNext(setOf())
            }
        }
    }

    override fun buy(targetActivity: Activity, billingSku: String, productId: Long) {
        // The purchase request is started off the calling thread.
        Thread {
            try {
                PurchasingService.purchase(billingSku)
            } catch (exception: Exception) {
                // Only a failure to start the purchase is sent here as an error; the outcome
                // itself arrives later in onPurchaseResponse.
                purchaseSubject.onError(exception)
            }
        }.start()
    }

    override fun acknowledgePurchase(receiptData: ReceiptData) {
        tryAndLogExceptions {
            // purchaseToken holds the Amazon receiptId (see toReceiptData), which is what
            // fulfillment is reported against.
            PurchasingService.notifyFulfillment(receiptData.purchaseToken, FulfillmentResult.FULFILLED)
        }
    }

    override fun requestPurchases() {
        tryAndLogExceptions {
            // Passing true asks for the full purchase history rather than only changes since the
            // last call.
            PurchasingService.getPurchaseUpdates(true)
        }
    }

    override fun onProductDataResponse(productDataResponse: ProductDataResponse?) {
        val productsList = mutableSetOf<BillingProduct>()
        var monthlySubscription: BillingProduct? = null
        var yearlySubscription: BillingProduct? = null

        // Products whose id matches the monthly or yearly subscription fill those slots; all
        // others become in-apps. Example: a response with the monthly SKU and one in-app posts
        // (monthly, null) and emits a one-item set.
        productDataResponse?.productData?.values?.map {
            it.toBillingProduct()
        }?.forEach {
            when (it.id) {
                Branded.monthlySubscriptionId -> monthlySubscription = it
                Branded.yearlySubscriptionId -> yearlySubscription = it
                else -> {
                    productsList.add(it)
                }
            }
        }
        // Posting only when a subscription matched keeps in-app-only responses from clearing the
        // subscription data.
        if (monthlySubscription != null || yearlySubscription != null) {
            subscriptionsLiveData.postValue(SubscriptionsBillingProducts(monthlySubscription, yearlySubscription))
        }
        inAppsCache.addAll(productsList)
        // Emitted every time, as an empty set when the response or its product data is null.
        inAppsSubject.onNext(productsList)
    }

    override fun onPurchaseResponse(purchaseResponse: PurchaseResponse?) {
        val userData = purchaseResponse?.userData
        val receipt = purchaseResponse?.receipt
        val isSuccess = when (purchaseResponse?.requestStatus) {
            PurchaseResponse.RequestStatus.SUCCESSFUL -> true
            // ALREADY_PURCHASED is treated as a success so the existing purchase can still be
            // delivered.
            PurchaseResponse.RequestStatus.ALREADY_PURCHASED -> true
            else -> false
        }
        if (userData != null && isSuccess) {
            val receiptData = if (receipt == null) {
                // A successful status without a receipt falls back to this shared receipt.
                BillingApi.qaReceiptDataToResend
            } else {
                receipt.toReceiptData(userData, purchaseResponse.requestId)
            }
            purchaseSubject.onNext(PurchaseResult(PurchaseResult.Type.SUCCESS, receiptData))
        } else {
            purchaseSubject.onNext(PurchaseResult(PurchaseResult.Type.FAILED))
        }
    }

    override fun onPurchaseUpdatesResponse(purchaseUpdatesResponse: PurchaseUpdatesResponse?) {
        // A null response or missing user data returns without emitting on either subject.
        val userData = purchaseUpdatesResponse?.userData ?: return
        // Keeps subscription receipts with no cancel date or a cancel date not yet passed, newest
        // purchase first. Example: one cancelled yesterday is dropped, one ending tomorrow is
        // kept.
        val subscriptionReceipts = purchaseUpdatesResponse.receipts?.filter { it.productType == ProductType.SUBSCRIPTION }?.filter { it.cancelDate?.before(Date()) != true }?.sortedByDescending { it.purchaseDate }?.map { it.toReceiptData(userData, purchaseUpdatesResponse.requestId) }
        // This is null only when the response carries no receipts list.
        if (subscriptionReceipts == null) {
            subscriptionPurchasesSubject.onError(NullPointerException("No purchaseUpdatesResponse received"))
        } else {
            subscriptionPurchasesSubject.onNext(subscriptionReceipts)
        }

        // Consumable receipts, newest first.
        val inAppReceipts = purchaseUpdatesResponse.receipts?.filter { it.productType == ProductType.CONSUMABLE }?.sortedByDescending { it.purchaseDate }?.map { it.toReceiptData(userData, purchaseUpdatesResponse.requestId) }
        if (inAppReceipts == null) {
            inAppPurchasesSubject.onError(NullPointerException("No purchaseUpdatesResponse received"))
        } else {
            inAppPurchasesSubject.onNext(inAppReceipts)
        }
    }

    override fun onUserDataResponse(userDataResponse: UserDataResponse?) {
        // Marketplace country codes are mapped to currency codes; any unlisted marketplace is
        // stored unchanged.
        currencyCode = userDataResponse?.userData?.marketplace?.let {
            when (it) {
                "US" -> "USD"
                "CA" -> "CAD"
                "MX" -> "MXN"
                "BR" -> "BRL"
                "GB" -> "GBP"
                "FR" -> "EUR"
                "DE" -> "EUR"
                "IT" -> "EUR"
                "ES" -> "EUR"
                "IN" -> "INR"
                "JP" -> "JPY"
                "AU" -> "AUD"
                else -> it
            }
        }
    }

    /**
     * Runs the block and swallows any exception, logging each exception type to analytics only once.
     */
    private fun tryAndLogExceptions(block: () -> Unit) {
        try {
            block()
        } catch (exception: Exception) {
            // The key is the class name, so different exceptions of the same class are logged only
            // once.
            if (!sentErrors.contains(exception.javaClass.simpleName)) {
                sentErrors.add(exception.javaClass.simpleName)
                AnalyticsClient.logException(exception)
            }
        }
    }

    private fun Product.toBillingProduct(): BillingProduct {
        val itemPrice = try {
            // Everything but digits, dots and commas is stripped, then parsed with the device
            // locale. Example: "$4.99" becomes "4.99", which is 4.99 in a US locale. An
            // unparseable result throws and yields 0.0.
            val filteredPrice = this.price.replace("([^0-9.,])".toRegex(), "")
            NumberFormat.getInstance(Locale.getDefault()).parse(filteredPrice)?.toDouble()
        } catch (exception: Exception) {
            if (!sentErrors.contains(exception.javaClass.simpleName)) {
                sentErrors.add(exception.javaClass.simpleName)
                AnalyticsClient.logException(exception)
            }
            0.0
        }
        val trialPeriod = try {
            // Named trial periods become day counts; a null or unknown value gives 0.
            when (this.freeTrialPeriod?.lowercase()) {
                "weekly" -> 7
                "biweekly" -> 14
                "monthly" -> 30
                "bimonthly" -> 60
                "quarterly" -> 90
                else -> 0
            }
        } catch (exception: Throwable) {
            0
        }
        // price keeps the store's display string, while priceNormalized is the parsed number;
        // currencyCode is read at conversion time.
        return BillingProduct(
            id = this.sku,
            price = this.price,
            priceNormalized = itemPrice,
            name = this.title,
            description = this.description,
            currencyCode = currencyCode,
            trialPeriod = trialPeriod
        )
    }

    private fun Receipt.toReceiptData(userData: UserData,
                                      requestId: RequestId?): ReceiptData {
        return ReceiptData(
            developerPayload = Branded.appId,
            productId = this.sku,
            purchaseTime = this.purchaseDate.time,
            purchaseToken = this.receiptId,
            autoRenewing = if (this.productType == ProductType.SUBSCRIPTION) !this.isCanceled else null,
            accountId = userData.userId,
            region = userData.marketplace,
            transactionId = "$requestId"
        )
    }
}
