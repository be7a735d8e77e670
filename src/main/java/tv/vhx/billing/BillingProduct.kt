package tv.vhx.billing

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.util.Branded

/**
 * A product of the store: its SKU [id], its price as the store shows it and as a number, when known.
 */
data class BillingProduct(
    val id: String,
    val price: String,
    val priceNormalized: Double?,
    val name: String,
    val description: String,
    val currencyCode: String?,
    val trialPeriod: Int
) {
    val priceValue: Double?
        get() = priceNormalized

    /**
     * Zero when the store gave no number for the price. SubscriptionsBillingProducts drops such
     * plans before comparing prices.
     */
    val priceValueOrZero: Double
        get() = priceValue ?: 0.0

    /**
     * The period a subscription plan is billed for, null for any other product.
     */
    val durationText: String?
        get() = when (id) {
            // Only the brand's two plan SKUs get a duration, so an in-app SKU gives null.
            Branded.monthlySubscriptionId -> VHXApplication.getString(R.string.subscription_duration_month_text)
            Branded.yearlySubscriptionId -> VHXApplication.getString(R.string.subscription_duration_year_text)
            else -> null
        }
}
