package tv.vhx.api.analytics

import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.billing.BillingProduct

/**
 * A backend the [AnalyticsClient] hands every event to; it sends its own payload T. Tracking is off
 * until the client turns it on.
 */
abstract class AnalyticsIntegration<T> {

    /**
     * Off by default; the AnalyticsClient turns it on in start.
     */
    open var isTrackingEnabled: Boolean = false

    /**
     * These read the client's fields, so every integration sees the same values at event time.
     */
    protected val lastTappedInApp: BillingProduct?
        get() = AnalyticsClient.lastTappedInApp

    protected val purchaseContext: PurchaseContext?
        get() = AnalyticsClient.purchaseContext

    protected val lastTappedProductTitle: String
        get() = AnalyticsClient.lastTappedProductTitle

    abstract fun trackEvent(event: AnalyticsEvent)

    abstract fun track(parsedEvents: List<T>)

    abstract fun identify(userId: String, ssoId: String?, email: String, name: String)

    abstract fun reset()
}
