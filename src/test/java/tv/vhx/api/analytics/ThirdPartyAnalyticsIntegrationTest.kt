/*
 * Drives ThirdPartyAnalyticsIntegration through a subclass that records what reaches track. These
 * tests show how platform events turn into typed events, and how a purchase completion draws on
 * the subscription last tapped in AnalyticsClient. A missing price throws instead of tracking
 * anything, and on QA servers it also shows a toast.
 */
package tv.vhx.api.analytics

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import tv.vhx.VHXApplication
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

@RunWith(RobolectricTestRunner::class)
class ThirdPartyAnalyticsIntegrationTest {

    /**
     * Each parse method returns its event unchanged, so tracked holds exactly what the base class
     * built; identify and reset do nothing.
     */
    private val integration = object : ThirdPartyAnalyticsIntegration<BasicAnalyticsEvent>() {
        val tracked = mutableListOf<BasicAnalyticsEvent>()

        override fun track(parsedEvents: List<BasicAnalyticsEvent>) {
            tracked += parsedEvents
        }

        override fun identify(userId: String, ssoId: String?, email: String, name: String) = Unit

        override fun reset() = Unit

        override fun parseScreenEvent(event: ScreenAnalyticsEvent) = event

        override fun parseSearchEvent(event: SearchAnalyticsEvent) = event

        override fun parseRegisteredEvent(event: RegisteredAnalyticsEvent) = event

        override fun parseLoginEvent(event: LoginAnalyticsEvent) = event

        override fun parsePurchaseFlowEvent(event: PurchaseFlowAnalyticsEvent) = event
    }

    /**
     * Records a tapped monthly subscription in AnalyticsClient for a later PURCHASE_COMPLETED
     * event to read. The price is nullable so the test can cover the case where it is missing.
     */
    private fun tapMonthlySubscription(price: Double?) = AnalyticsClient.setLastTappedSubscription(
        BillingProduct(Branded.monthlySubscriptionId, "$4.99", price, "Monthly", "Every month", "USD", 0),
        isNewSubscription = true,
        screen = Screen.PLAN_SELECTION
    )

    @Test
    fun screenSearchSignUpAndSignInReachTheIntegrationAsTheirEvents() {
        // The screen enum reaches the event as its display name, so HELP_CENTER becomes "Help
        // Center".
        integration.trackEvent(AnalyticsPlatformEvent(PlatformEventType.SCREEN, screen = Screen.HELP_CENTER))
        integration.trackEvent(AnalyticsPlatformEvent(PlatformEventType.SEARCH, searchQuery = "drama"))
        // Account creation arrives as RegisteredAnalyticsEvent and authentication as
        // LoginAnalyticsEvent; the order of tracking is kept.
        integration.trackEvent(AnalyticsPlatformEvent(PlatformEventType.ACCOUNT_CREATED))
        integration.trackEvent(AnalyticsPlatformEvent(PlatformEventType.AUTHENTICATION))

        assertEquals(
            listOf(ScreenAnalyticsEvent("Help Center"), SearchAnalyticsEvent("drama"), RegisteredAnalyticsEvent, LoginAnalyticsEvent),
            integration.tracked
        )
    }

    @Test
    fun completedPurchaseOfTheTappedSubscriptionIsReportedWithItsPriceAndTerm() {
        // This tap must come before the purchase event, because the event takes its price,
        // currency, product and term from it.
        tapMonthlySubscription(price = 4.99)

        integration.trackEvent(AnalyticsPlatformEvent(PlatformEventType.PURCHASE_COMPLETED))

        // The tapped product gives the 4.99 price, the USD currency, the id and the name, and its
        // monthly id gives PaymentTerm.monthly.
        val purchase = PurchaseFlowAnalyticsEvent(
            PurchaseFlowAnalyticsEvent.Type.PURCHASE, 4.99, "USD", Branded.monthlySubscriptionId, "Monthly", PaymentTerm.monthly
        )
        assertEquals(listOf(purchase), integration.tracked)
    }

    @Test
    fun purchaseWithoutPriceFailsAndOnQaServersSaysSoInAToast() {
        tapMonthlySubscription(price = null)
        // The QA base URL is what makes the failure show a toast as well as throw.
        VHXApplication.preferences.baseUrl = "https://api.qa.example"

        val failure = assertThrows(Exception::class.java) {
            integration.trackEvent(AnalyticsPlatformEvent(PlatformEventType.PURCHASE_COMPLETED))
        }
        // The toast is posted to the main looper, so the looper has to run before the latest toast
        // can be read.
        shadowOf(Looper.getMainLooper()).idle()

        // The message shows the missing price as "null" followed by the currency.
        assertEquals("Missing price: null USD", failure.message)
        assertEquals("Missing price: null USD", ShadowToast.getTextOfLatestToast())
        // The exception comes before track, so nothing is recorded.
        assertEquals(emptyList<BasicAnalyticsEvent>(), integration.tracked)
    }
}
