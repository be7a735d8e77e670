package tv.vhx.util

import androidx.annotation.ColorRes
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * The brand's settings, read from the app's resources.
 */
object Branded {

    val appName: String
        get() = VHXApplication.getString(R.string.app_name)

    val siteId: Long
        get() = VHXApplication.getString(R.string.site_id).toLong()

    /**
     * A free (AVOD) brand lets everyone watch everything.
     */
    val isFree: Boolean
        get() = VHXApplication.res.getBoolean(R.bool.brand_is_free)

    /**
     * The product id of the brand's subscription (SVOD).
     */
    val productId: Long
        get() = VHXApplication.getString(R.string.product_id).toLong()

    val monthlySubscriptionId: String
        get() = VHXApplication.getString(R.string.monthly_subscription_id)

    val yearlySubscriptionId: String
        get() = VHXApplication.getString(R.string.yearly_subscription_id)

    /**
     * The Amazon SKU that holds the monthly and yearly plans as its terms.
     */
    val amazonParentSubscriptionId: String
        get() = VHXApplication.getString(R.string.amazon_parent_subscription_id)

    val subscriptionIds: Set<String>
        get() = setOf(amazonParentSubscriptionId, monthlySubscriptionId, yearlySubscriptionId)

    /**
     * The brand's app, named in the receipts of its purchases.
     */
    val appId: String
        get() = VHXApplication.getString(R.string.app_id)

    val ottVersion: String
        get() = VHXApplication.version

    /**
     * Debug builds turn on the analytics tools: the debug analytics log and the user in Sentry.
     */
    val enableAnalyticsTools: Boolean
        get() = VHXApplication.res.getBoolean(R.bool.brand_enable_analytics_tools)

    /**
     * The brand's colour for focused and highlighted controls.
     */
    @get:ColorRes
    val focusColor: Int
        get() = R.color.focus_color

    fun getTermsOfServiceUrl(): String = VHXApplication.getString(R.string.terms_of_service_url)

    fun getPrivacyPolicyUrl(): String = VHXApplication.getString(R.string.privacy_policy_url)

    val isTestSite: Boolean
        get() = VHXApplication.res.getBoolean(R.bool.brand_is_test_site)
}
