package tv.vhx.billing

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.LiveData
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import java.util.concurrent.TimeUnit
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.ui.access.ProductAccessInfo
import tv.vhx.ui.product.adapter.viewholder.PurchaseType
import tv.vhx.util.Branded

/**
 * Sells the brand's plans and products through the store, and hands each receipt to the service,
 * which unlocks what was bought. A receipt not yet accepted waits in the preferences' unsent
 * receipt data until it is sent again.
 */
object BillingViewModel {

    /**
     * Every store call and subject goes through this one instance, which is created on first use.
     */
    internal val billingApi: BillingApi by lazy { AmazonBillingApi() }

    /**
     * Kept short, because a missing answer only means no store offers are shown.
     */
    private const val STORE_ANSWER_TIMEOUT_SECONDS = 5L
    /**
     * Covers the whole purchase: the store's dialog, the user's choice and the service's
     * verification.
     */
    private const val PURCHASE_TIMEOUT_SECONDS = 60L
    /**
     * Covers both the store's answer and the service's verification.
     */
    private const val RESTORE_TIMEOUT_SECONDS = 10L

    /**
     * Holds only the resends of [refreshUnsentReceiptData]. If one is dropped in flight, its
     * receipt stays in the preferences for the next call.
     */
    private val compositeDisposable = CompositeDisposable()

    val subscriptionsLiveData: LiveData<SubscriptionsBillingProducts>
        get() = billingApi.subscriptionsLiveData

    /**
     * Asks the store for the plans again on every resume. [activity] is not used.
     */
    fun onResume(activity: Activity) {
        billingApi.requestSubscriptions()
    }

    fun onDestroy() {
        compositeDisposable.clear()
    }

    /**
     * The store answers through its listener, not through activity results: nothing to do.
     */
    @Suppress("UNUSED_PARAMETER")
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = Unit

    /**
     * Buys [billingSku] (for the service's product [productId]); gives the receipt once the
     * service accepted it, or fails after [PURCHASE_TIMEOUT_SECONDS].
     */
    fun purchase(activity: Activity, billingSku: String, productId: Long): Single<ReceiptData> =
        billingApi.purchaseSubject.firstOrError()
            .doOnSubscribe { billingApi.buy(activity, billingSku, productId) }
            .flatMap { result ->
                result.receiptData?.takeIf { result.type == PurchaseResult.Type.SUCCESS }?.let(::sendReceipt)
                    ?: Single.error(IllegalStateException("The store did not complete the purchase"))
            }
            .timeout(PURCHASE_TIMEOUT_SECONDS, TimeUnit.SECONDS)

    /**
     * Sends the newest subscription the store holds for the user again; fails after
     * [RESTORE_TIMEOUT_SECONDS].
     */
    fun restorePurchases(): Single<ReceiptData> =
        billingApi.subscriptionPurchasesSubject.firstOrError()
            .doOnSubscribe { billingApi.requestPurchases() }
            .flatMap { receipts ->
                receipts.firstOrNull()?.let(::sendReceipt) ?: Single.error(NoSuchElementException("No subscription to restore"))
            }
            .timeout(RESTORE_TIMEOUT_SECONDS, TimeUnit.SECONDS)

    /**
     * What the store offers to buy and rent each of [products], asked in one request; nothing when
     * the store does not answer within [STORE_ANSWER_TIMEOUT_SECONDS].
     */
    fun productAccessInfos(products: List<OTTProduct>): Single<List<ProductAccessInfo>> {
        // Two SKUs per product, so one request covers every buy and rent SKU. For example,
        // products 7 and 9 give four SKUs.
        val skus = products.flatMap { listOf(productSku(it, PurchaseType.BUY), productSku(it, PurchaseType.RENT)) }
        // The request is made in doOnSubscribe, after subscribing. A PublishSubject does not
        // replay, so an answer sent before subscribing would be lost.
        return billingApi.inAppsSubject.firstOrError()
            .doOnSubscribe { billingApi.requestInApps(skus) }
            .timeout(STORE_ANSWER_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .onErrorReturnItem(emptySet())
            .map { inApps ->
                products.map { product ->
                    val buySku = productSku(product, PurchaseType.BUY)
                    val rentSku = productSku(product, PurchaseType.RENT)
                    // A SKU the store did not return gives null for that way of access.
                    ProductAccessInfo(product, buyInApp = inApps.find { it.id == buySku }, rentInApp = inApps.find { it.id == rentSku })
                }
            }
    }

    /** The store's SKU for buying or renting [product]. */
    private fun productSku(product: OTTProduct, purchaseType: PurchaseType): String =
        "${Branded.appId}.product.${product.id}.${purchaseType.name.lowercase()}"

    /**
     * Sends again a receipt whose last send did not finish. Errors are swallowed, and the receipt
     * stays stored for the next call.
     */
    fun refreshUnsentReceiptData() {
        val receiptData = VHXApplication.preferences.unsentReceiptData ?: return
        sendReceipt(receiptData).subscribe({}, {}).addTo(compositeDisposable)
    }

    /**
     * The receipt is stored before the request, so a failure or a killed process leaves it to
     * resend. It is cleared and acknowledged to the store only after the service accepts it. A
     * failed permissions update still gives the receipt.
     */
    private fun sendReceipt(receiptData: ReceiptData): Single<ReceiptData> =
        Completable.fromAction { VHXApplication.preferences.unsentReceiptData = receiptData }
            .andThen(RestClient.getApiServices().verifyReceipt(receiptData))
            .andThen(Completable.fromAction {
                VHXApplication.preferences.unsentReceiptData = null
                billingApi.acknowledgePurchase(receiptData)
            })
            .andThen(AccessApiClient.updateUserPermissions().ignoreElement().onErrorComplete())
            .toSingleDefault(receiptData)
}
