/*
 * Forwards analytics events to the AppsFlyer SDK singleton. The constructor initializes the SDK
 * with the given key. The parse methods turn registration, login and purchase-flow events into
 * AppsFlyerEvent values, each holding an event type and a parameter map, and track logs each
 * parsed event against the application context. identify and reset set and clear the customer user
 * id. The tracking flag starts or stops the SDK and keeps its own copy of the value.
 */
package tv.vhx.api.analytics

import android.content.Context
import com.appsflyer.AFInAppEventParameterName
import com.appsflyer.AFInAppEventType
import com.appsflyer.AppsFlyerLib
import tv.vhx.api.analytics.models.LoginAnalyticsEvent
import tv.vhx.api.analytics.models.PurchaseFlowAnalyticsEvent
import tv.vhx.api.analytics.models.RegisteredAnalyticsEvent

class AppsFlyerAnalyticsIntegration(context: Context, appsFlyerKey: String) : ThirdPartyAnalyticsIntegration<AppsFlyerEvent>() {

    /**
     * Holds the application context rather than the passed one, so later SDK calls don't keep a
     * possibly short-lived context alive.
     */
    private val applicationContext = context.applicationContext
    /**
     * Starts from the base class default until the setter below changes it.
     */
    private var _isTrackingEnabled = super.isTrackingEnabled

    init {
        AppsFlyerLib.getInstance().init(appsFlyerKey, null, context)
    }

    override var isTrackingEnabled: Boolean
        get() = _isTrackingEnabled
        set(value) {
            // If getInstance() yields null, the SDK is left untouched but the flag is still stored
            // on the last line of the setter.
            AppsFlyerLib.getInstance()?.also {
                if (value) {
                    // A stopped SDK is first un-stopped with stop(false) and then started;
                    // disabling stops it only when it is not already stopped.
                    if (it.isStopped) {
                        it.stop(false, applicationContext)
                        it.start(applicationContext)
                    } else {
                        it.start(applicationContext)
                    }
                } else {
                    if (!it.isStopped) {
                        it.stop(true, applicationContext)
                    }
                }
            }
            _isTrackingEnabled = value
        }

    override fun parseRegisteredEvent(event: RegisteredAnalyticsEvent): AppsFlyerEvent {
        val params = mapOf(
            CUSTOM_PARAM_PLATFORM to platform
        )
        return AppsFlyerEvent(AFInAppEventType.COMPLETE_REGISTRATION, params)
    }

    override fun parseLoginEvent(event: LoginAnalyticsEvent): AppsFlyerEvent {
        val params = mapOf(
            CUSTOM_PARAM_PLATFORM to platform
        )
        return AppsFlyerEvent(AFInAppEventType.LOGIN, params)
    }

    override fun parsePurchaseFlowEvent(event: PurchaseFlowAnalyticsEvent): AppsFlyerEvent {
        // This is a `when` expression, so every Type needs a branch here, and a new Type needs a
        // mapping.
        val eventType = when (event.type) {
            PurchaseFlowAnalyticsEvent.Type.BEGIN_CHECKOUT -> AFInAppEventType.INITIATED_CHECKOUT
            PurchaseFlowAnalyticsEvent.Type.PURCHASE -> AFInAppEventType.PURCHASE
            PurchaseFlowAnalyticsEvent.Type.SUBSCRIBE -> AFInAppEventType.SUBSCRIBE
            PurchaseFlowAnalyticsEvent.Type.ADD_TO_CART -> AFInAppEventType.ADD_TO_CART
        }
        // The term is sent by its name, and the platform is added to every event type.
        val params = mapOf(
            AFInAppEventParameterName.REVENUE to event.price,
            AFInAppEventParameterName.CURRENCY to event.currencyCode,
            AFInAppEventParameterName.DESCRIPTION to event.term.name,
            AFInAppEventParameterName.CONTENT_ID to event.productSku,
            AFInAppEventParameterName.CONTENT to event.productTitle,
            CUSTOM_PARAM_PLATFORM to platform
        )
        return AppsFlyerEvent(eventType, params)
    }

    override fun track(parsedEvents: List<AppsFlyerEvent>) {
        parsedEvents.forEach {
            AppsFlyerLib.getInstance().logEvent(applicationContext, it.name, it.parameters)
        }
    }

    /**
     * Only userId reaches AppsFlyer; ssoId, email and name are ignored.
     */
    override fun identify(userId: String, ssoId: String?, email: String, name: String) {
        AppsFlyerLib.getInstance().setCustomerUserId(userId)
    }

    override fun reset() {
        // Passing null clears the id set by identify.
        AppsFlyerLib.getInstance().setCustomerUserId(null)
    }
}
