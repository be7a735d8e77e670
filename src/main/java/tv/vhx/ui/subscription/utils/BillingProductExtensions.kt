package tv.vhx.ui.subscription.utils

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.billing.BillingProduct

/**
 * The plan's name; a returning subscriber is offered to renew it.
 */
fun BillingProduct.formattedTitle(renewingSubscription: Boolean): String =
    if (renewingSubscription) VHXApplication.getString(R.string.subscription_plans_renew_plan_title_text, name) else name

/**
 * The plan's price per period, after its free trial for a first subscription.
 */
fun BillingProduct.formattedDescription(renewingSubscription: Boolean): String {
    // A null durationText leaves the period part empty.
    val pricePerPeriod = VHXApplication.getString(R.string.subscription_plans_price_per_period_text, price, durationText.orEmpty())
    // The trial wording appears only for a plan with a trial when this is not a renewal.
    return if (trialPeriod > 0 && !renewingSubscription) {
        VHXApplication.getString(R.string.subscription_plans_description_text_free_trial, trialPeriod, pricePerPeriod)
    } else {
        pricePerPeriod
    }
}
