package tv.vhx.api.analytics

import android.util.Log
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.BasicAnalyticsEvent
import tv.vhx.api.analytics.models.LoginAnalyticsEvent
import tv.vhx.api.analytics.models.PurchaseFlowAnalyticsEvent
import tv.vhx.api.analytics.models.RegisteredAnalyticsEvent
import tv.vhx.api.analytics.models.ScreenAnalyticsEvent
import tv.vhx.api.analytics.models.SearchAnalyticsEvent

/**
 * Logs every call instead of sending it anywhere, and passes events through unchanged so their
 * contents can be inspected.
 */
class DebugAnalyticsIntegration : ThirdPartyAnalyticsIntegration<BasicAnalyticsEvent>() {

    private var _isTrackingEnabled = super.isTrackingEnabled

    override var isTrackingEnabled: Boolean
        get() = _isTrackingEnabled
        set(value) {
            Log.i(TAG, "isTrackingEnabled = ${value}")
            _isTrackingEnabled = value
        }

    override fun track(parsedEvents: List<BasicAnalyticsEvent>) {
        parsedEvents.forEach {
            Log.i(TAG, "tracking: ${it}")
        }
    }

    /**
     * Any parse or tracking exception is shown as a toast with its class name and printed, instead
     * of propagating to the caller.
     */
    override fun trackEvent(event: AnalyticsEvent) {
        try {
            super.trackEvent(event)
        } catch (e: Exception) {
            VHXApplication.showToast(e.javaClass.name)
            e.printStackTrace()
        }
    }

    override fun identify(userId: String, ssoId: String?, email: String, name: String) {
        // Writes the email and name to the log in plain text.
        Log.i(TAG, "identify: ${userId} ${ssoId} ${email} ${name}")
    }

    override fun reset() {
        Log.i(TAG, "reset")
    }

    /**
     * Returns the same event so that basic events are passed through with no changes.
     */
    override fun parseLoginEvent(event: LoginAnalyticsEvent): LoginAnalyticsEvent {
        return event
    }

    /**
     * Returns the same event so that basic events are passed through with no changes.
     */
    override fun parsePurchaseFlowEvent(event: PurchaseFlowAnalyticsEvent): PurchaseFlowAnalyticsEvent {
        return event
    }

    /**
     * Returns the same event so that basic events are passed through with no changes.
     */
    override fun parseRegisteredEvent(event: RegisteredAnalyticsEvent): RegisteredAnalyticsEvent {
        return event
    }

    /**
     * Returns the same event so that basic events are passed through with no changes.
     */
    override fun parseScreenEvent(event: ScreenAnalyticsEvent): ScreenAnalyticsEvent {
        return event
    }

    /**
     * Returns the same event so that basic events are passed through with no changes.
     */
    override fun parseSearchEvent(event: SearchAnalyticsEvent): SearchAnalyticsEvent {
        return event
    }

    companion object {
        const val TAG = "DebugAnalytics"
    }
}
