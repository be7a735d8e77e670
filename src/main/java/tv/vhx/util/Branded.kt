package tv.vhx.util

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * The brand's settings, read from the app's resources.
 */
object Branded {

    /**
     * Every value is read from resources on each access; nothing is cached.
     */
    val appName: String
        get() = VHXApplication.getString(R.string.app_name)

    /**
     * The property getter already compiles to getAppName, so the call form needs its own JVM name
     * to avoid a clash.
     */
    @JvmName("appNameCall")
    fun getAppName(): String = appName

    /**
     * The brand's website, where users sign up, manage their subscription and link TVs.
     */
    val siteDomain: String
        get() = VHXApplication.getString(R.string.site_domain)

    /**
     * toLong throws NumberFormatException unless the resource is a whole number; the same holds
     * for productId.
     */
    val siteId: Long
        get() = VHXApplication.getString(R.string.site_id).toLong()

    /**
     * A free (AVOD) brand lets everyone watch everything.
     */
    val isFree: Boolean
        get() = VHXApplication.res.getBoolean(R.bool.brand_is_free)

    @JvmName("isFreeCall")
    fun isFree(): Boolean = isFree

    /**
     * The opposite of isFree, read from the same resource.
     */
    fun isPaid(): Boolean = !isFree

    /**
     * Whether the plans start with a free trial.
     */
    val freeTrial: Boolean
        get() = VHXApplication.res.getBoolean(R.bool.brand_free_trial)

    @JvmName("freeTrialCall")
    fun getFreeTrial(): Boolean = freeTrial

    /**
     * A sign-in-only brand: accounts are made on the website, not in the app.
     */
    val disableSignUp: Boolean
        get() = VHXApplication.res.getBoolean(R.bool.brand_disable_sign_up)

    /**
     * Whether the welcome gate offers to restore a store purchase.
     */
    val hasRestoreButton: Boolean
        get() = VHXApplication.res.getBoolean(R.bool.brand_has_restore_button)

    /**
     * The colour of the TV gates' texts: black on a light brand background, else white.
     */
    @get:ColorInt
    val tvIasGateTextColor: Int
        get() = VHXApplication.getColor(R.color.tv_ias_gate_text_color)

    /**
     * The product id of the brand's subscription (SVOD).
     */
    val productId: Long
        get() = VHXApplication.getString(R.string.product_id).toLong()

    @JvmName("productIdCall")
    fun getProductId(): Long = productId

    val monthlySubscriptionId: String
        get() = VHXApplication.getString(R.string.monthly_subscription_id)

    @JvmName("monthlySubscriptionIdCall")
    fun getMonthlySubscriptionId(): String = monthlySubscriptionId

    val yearlySubscriptionId: String
        get() = VHXApplication.getString(R.string.yearly_subscription_id)

    @JvmName("yearlySubscriptionIdCall")
    fun getYearlySubscriptionId(): String = yearlySubscriptionId

    /**
     * The Amazon SKU that holds the monthly and yearly plans as its terms.
     */
    val amazonParentSubscriptionId: String
        get() = VHXApplication.getString(R.string.amazon_parent_subscription_id)

    /**
     * A new set on each read; an id that repeats counts only once.
     */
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

    /**
     * This returns the resource id, not a resolved colour.
     */
    @JvmName("focusColorCall")
    @ColorRes
    fun getFocusColor(): Int = focusColor

    fun getTermsOfServiceUrl(): String = VHXApplication.getString(R.string.terms_of_service_url)

    fun getPrivacyPolicyUrl(): String = VHXApplication.getString(R.string.privacy_policy_url)

    val isTestSite: Boolean
        get() = VHXApplication.res.getBoolean(R.bool.brand_is_test_site)

    /**
     * When a signed-out user sees the welcome gate at start: never, always, or until they first
     * choose to browse.
     */
    @Suppress("EnumEntryName")
    enum class WelcomeGatePolicy { never, always, first_launch }

    /**
     * valueOf throws IllegalArgumentException unless the resource exactly matches an entry name,
     * such as first_launch in lower case.
     */
    val welcomeGatePolicy: WelcomeGatePolicy
        get() = WelcomeGatePolicy.valueOf(VHXApplication.getString(R.string.brand_welcome_gate_policy))
}
