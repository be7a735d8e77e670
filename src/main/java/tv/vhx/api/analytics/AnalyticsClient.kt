/*
 * Fans each event out to a list of analytics integrations and keeps the purchase state they read
 * back. start must run first: until then the list is empty and sentry is null, so events and
 * errors are dropped without notice. setLastTappedSubscription sets the last tapped product and
 * context together; each integration reads them through its base class, and the Segment plugin
 * through lambdas, so later events see the latest tap. identify and reset switch every backend
 * between a known user and an anonymous one.
 */
package tv.vhx.api.analytics

import android.content.Context
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.billing.BillingProduct
import tv.vhx.ui.item.ContextParent
import tv.vhx.util.Branded

/**
 * Hands every event to the analytics backends (Segment, AppsFlyer and, in debug or test-site
 * builds, the debug log) and errors to Sentry. An event a backend fails on is logged as an error.
 */
object AnalyticsClient {

    var lastTappedInApp: BillingProduct? = null
        private set

    var purchaseContext: PurchaseContext? = null
        private set

    var lastTappedProductTitle: String = ""
        private set

    /**
     * Lambdas rather than values, so the plugin reads the current tap every time it runs.
     */
    private val segmentContextPlugin = SegmentContextPlugin({ lastTappedInApp?.id }, { purchaseContext?.value })

    private var integrations: List<AnalyticsIntegration<*>> = emptyList()

    var sentry: SentryIntegration? = null
        private set

    /**
     * Starts Sentry and the backends and, when a user is signed in, tells them who it is.
     */
    fun start(context: Context) {
        sentry = SentryIntegration()
        // listOfNotNull drops the debug slot when neither flag is set, leaving only Segment and
        // AppsFlyer.
        integrations = listOfNotNull(
            SegmentAnalyticsIntegration(context, context.getString(R.string.segment_write_key), segmentContextPlugin),
            AppsFlyerAnalyticsIntegration(context, context.getString(R.string.appsflyer_dev_key)),
            if (Branded.enableAnalyticsTools || Branded.isTestSite) DebugAnalyticsIntegration() else null
        )
        integrations.forEach { it.isTrackingEnabled = true }

        val preferences = VHXApplication.preferences
        // Identifies the stored user only while it is marked signed in; a missing e-mail or name
        // is sent as an empty string.
        preferences.userId?.takeIf { preferences.isLoggedIn }?.let { userId ->
            identify(userId, null, preferences.userEmail.orEmpty(), preferences.userName.orEmpty())
        }
    }

    fun sendEvent(event: AnalyticsEvent) {
        // Backends whose tracking is off are skipped, and one that throws is reported to Sentry
        // without stopping the rest from getting the event.
        integrations.filter { it.isTrackingEnabled }.forEach { integration ->
            try {
                integration.trackEvent(event)
            } catch (exception: Exception) {
                logException(exception)
            }
        }
    }

    /**
     * Builds an AnalyticsPlatformEvent from the given fields; every field but type may be left
     * null.
     */
    fun sendEvent(
        type: PlatformEventType,
        screen: Screen? = null,
        itemId: Long? = null,
        itemType: AnalyticsItemType? = null,
        indexOnRow: Int? = null,
        numberOfItemsOnRow: Int? = null,
        videoTitle: String? = null,
        collectionTitle: String? = null
    ) {
        sendEvent(
            AnalyticsPlatformEvent(
                type = type,
                screen = screen,
                itemId = itemId,
                itemType = itemType,
                indexOnRow = indexOnRow,
                numberOfItemsOnRow = numberOfItemsOnRow,
                videoTitle = videoTitle,
                collectionTitle = collectionTitle
            )
        )
    }

    fun sendScreenEvent(
        screen: Screen,
        objectId: Long? = null,
        objectType: AnalyticsItemType? = null,
        contextParent: ContextParent? = null
    ) {
        // The breadcrumb is added even when no backend is tracking.
        sentry?.addScreenBreadcrumb(screen, objectId)
        sendEvent(
            AnalyticsPlatformEvent(
                type = PlatformEventType.SCREEN,
                screen = screen,
                itemId = objectId,
                itemType = objectType,
                contextParent = contextParent
            )
        )
    }

    fun logException(throwable: Throwable?) {
        sentry?.logException(throwable)
    }

    fun logPlaybackError() {
        sendEvent(PlatformEventType.PLAYBACK_ERROR)
    }

    /**
     * Keeps the tapped subscription for the purchase events that follow it, and reports the tap.
     */
    fun setLastTappedSubscription(product: BillingProduct, isNewSubscription: Boolean, screen: Screen) {
        // The state is set before the event is sent, so the SUBSCRIBE_TAPPED event already carries
        // the tapped product; with isNewSubscription false, for example, the context becomes
        // Resubscribe.
        lastTappedInApp = product
        lastTappedProductTitle = product.name
        purchaseContext = if (isNewSubscription) PurchaseContext.Subscribe else PurchaseContext.Resubscribe
        sendEvent(PlatformEventType.SUBSCRIBE_TAPPED, screen)
    }

    /**
     * Called on sign-in: later events carry the user.
     */
    fun identify(userId: String, ssoId: String?, email: String, name: String) {
        segmentContextPlugin.updateExternalIds(userId, ssoId)
        integrations.forEach { it.identify(userId, ssoId, email, name) }
        sentry?.identify(userId)
    }

    /**
     * Called on sign-out: later events are anonymous again.
     */
    fun reset() {
        // Clearing the plugin's ids with nulls makes Segment events anonymous as well.
        segmentContextPlugin.updateExternalIds(null, null)
        integrations.forEach { it.reset() }
        sentry?.onReset()
    }
}
