/*
 * Turns app platform events into typed analytics events and hands them to subclass parse hooks.
 * trackEvent keeps only AnalyticsPlatformEvent, matches its name against PlatformEventType values
 * and builds one or two events; track picks the matching hook and forwards any non-null result as
 * a one-item list. Purchase-flow events read price, currency, SKU and title from lastTappedInApp
 * and lastTappedProductTitle and the term from purchaseContext, which must be set before purchase
 * events arrive.
 */
package tv.vhx.api.analytics

import tv.vhx.VHXApplication
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.BasicAnalyticsEvent
import tv.vhx.api.analytics.models.LoginAnalyticsEvent
import tv.vhx.api.analytics.models.PaymentTerm
import tv.vhx.api.analytics.models.PurchaseFlowAnalyticsEvent
import tv.vhx.api.analytics.models.RegisteredAnalyticsEvent
import tv.vhx.api.analytics.models.ScreenAnalyticsEvent
import tv.vhx.api.analytics.models.SearchAnalyticsEvent
import tv.vhx.billing.BillingProduct
import tv.vhx.util.Branded
import tv.vhx.util.Device

/**
 * T is the form a concrete integration produces for each event; every parse hook returns T or
 * null.
 */
abstract class ThirdPartyAnalyticsIntegration<T> : AnalyticsIntegration<T>() {

    /**
     * Resolved once on first use; the Fire checks come first, so a Fire TV reports "fire tv"
     * rather than "android tv".
     */
    protected val platform: String by lazy {
        when {
            Device.isFireTv -> "fire tv"
            Device.isFireTablet -> "fire tablet"
            Device.type == Device.Type.TV -> "android tv"
            else -> "android"
        }
    }

    /**
     * Events that are not AnalyticsPlatformEvent, and names matching no branch, are dropped
     * without tracking.
     */
    override fun trackEvent(event: AnalyticsEvent) {
        if (event !is AnalyticsPlatformEvent) {
            return
        }

        // track sub-types separately
        when (event.name) {
            PlatformEventType.SCREEN.value -> {
                // A SCREEN event must carry screenName; a null value throws NullPointerException
                // here.
                val screenName = event.screenName!!
                track(ScreenAnalyticsEvent(screenName = screenName))
            }

            PlatformEventType.SEARCH.value -> {
                val searchQuery = event.searchQuery!!
                track(SearchAnalyticsEvent(searchQuery = searchQuery))
            }

            PlatformEventType.ACCOUNT_CREATED.value -> {
                track(RegisteredAnalyticsEvent)
            }

            PlatformEventType.AUTHENTICATION.value -> {
                track(LoginAnalyticsEvent)
            }

            PlatformEventType.SUBSCRIBE_TAPPED.value -> {
                // Any exception from buildPurchaseFlowEvent, such as a missing price, propagates
                // out of trackEvent since nothing here catches it.
                buildPurchaseFlowEvent(PurchaseFlowAnalyticsEvent.Type.ADD_TO_CART)?.let { purchaseFlowEvent ->
                    track(purchaseFlowEvent)
                }
            }

            PlatformEventType.PURCHASE_STARTED.value -> {
                buildPurchaseFlowEvent(PurchaseFlowAnalyticsEvent.Type.BEGIN_CHECKOUT)?.let { purchaseFlowEvent ->
                    track(purchaseFlowEvent)
                }
            }

            PlatformEventType.PURCHASE_COMPLETED.value -> {
                buildPurchaseFlowEvent(PurchaseFlowAnalyticsEvent.Type.PURCHASE)?.let { purchaseFlowEvent ->
                    track(purchaseFlowEvent)
                }
            }

            // One conversion is tracked twice: first as SUBSCRIBE, then as PURCHASE, both built
            // from the same product.
            PlatformEventType.CONVERSION.value -> {
                buildPurchaseFlowEvent(PurchaseFlowAnalyticsEvent.Type.SUBSCRIBE)?.let { purchaseFlowEvent ->
                    track(purchaseFlowEvent)
                }
                buildPurchaseFlowEvent(PurchaseFlowAnalyticsEvent.Type.PURCHASE)?.let { purchaseFlowEvent ->
                    track(purchaseFlowEvent)
                }
            }
        }
    }

    /**
     * Returns null when the matching parse hook returns null, meaning this integration does not
     * send that event type.
     */
    protected fun track(event: BasicAnalyticsEvent): Unit? {
        // With no else branch, this when must cover every BasicAnalyticsEvent subtype, so a new
        // subtype needs a branch here.
        val parsedEvent = when (event) {
            is ScreenAnalyticsEvent -> parseScreenEvent(event)
            is SearchAnalyticsEvent -> parseSearchEvent(event)
            is RegisteredAnalyticsEvent -> parseRegisteredEvent(event)
            is LoginAnalyticsEvent -> parseLoginEvent(event)
            is PurchaseFlowAnalyticsEvent -> parsePurchaseFlowEvent(event)
        }

        return parsedEvent?.let { track(listOf(it)) }
    }

    protected fun buildPurchaseFlowEvent(purchaseFlowEventType: PurchaseFlowAnalyticsEvent.Type): PurchaseFlowAnalyticsEvent? {
        val lastTappedInApp: BillingProduct? = lastTappedInApp
        // Fails unless the product has a currency and a positive price; for example a price of
        // 0.0, or no product at all, throws.
        if (lastTappedInApp?.currencyCode == null || lastTappedInApp!!.priceValueOrZero <= 0) {
            // On the QA server the problem is also shown as a toast before the throw.
            if (VHXApplication.isUsingQaServer) {
                VHXApplication.showToast("Missing price: " + lastTappedInApp?.priceValue + " " + lastTappedInApp?.currencyCode)
            }
            throw Exception("Missing price: " + lastTappedInApp?.priceValue + " " + lastTappedInApp?.currencyCode)
        }
        // Buy maps to purchase and Rent to rental; any other context is treated as a subscription
        // and the term comes from the product id.
        val term = when (purchaseContext) {
            PurchaseContext.Buy -> {
                PaymentTerm.purchase
            }
            PurchaseContext.Rent -> {
                PaymentTerm.rental
            }
            else -> {
                // With no Buy or Rent context, only the yearly and monthly subscription ids map to
                // a term; any other id throws.
                when (lastTappedInApp!!.id) {
                    Branded.yearlySubscriptionId -> {
                        PaymentTerm.yearly
                    }
                    Branded.monthlySubscriptionId -> {
                        PaymentTerm.monthly
                    }
                    else -> {
                        throw IllegalStateException("Couldn't deduce the payment term")
                    }
                }
            }
        }

        // Price uses priceValueOrZero, which the check above has already shown to be positive.
        return PurchaseFlowAnalyticsEvent(
            type = purchaseFlowEventType,
            price = lastTappedInApp!!.priceValueOrZero,
            currencyCode = lastTappedInApp!!.currencyCode!!,
            productSku = lastTappedInApp!!.id,
            productTitle = lastTappedProductTitle,
            term = term
        )
    }

    /**
     * Default hooks return null, so track drops the event unless a subclass overrides the hook.
     */
    open fun parseScreenEvent(event: ScreenAnalyticsEvent): T? {
        return null
    }

    open fun parseSearchEvent(event: SearchAnalyticsEvent): T? {
        return null
    }

    open fun parseRegisteredEvent(event: RegisteredAnalyticsEvent): T? {
        return null
    }

    open fun parseLoginEvent(event: LoginAnalyticsEvent): T? {
        return null
    }

    open fun parsePurchaseFlowEvent(event: PurchaseFlowAnalyticsEvent): T? {
        return null
    }

    companion object {
        const val CUSTOM_PARAM_PLATFORM = "platform"
    }
}
