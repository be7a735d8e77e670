package tv.vhx.billing

/**
 * The brand's subscription plans as the store sells them; a plan the store did not give is null.
 */
data class SubscriptionsBillingProducts(val monthly: BillingProduct?, val yearly: BillingProduct?) {

    /**
     * A plan without a numeric price is left out, so the comparisons below never rank a made-up
     * price of zero.
     */
    private val plans: List<BillingProduct>
        get() = listOfNotNull(monthly, yearly).filter { it.priceValue != null }

    val cheapestPlan: BillingProduct?
        get() = plans.minByOrNull { it.priceValueOrZero }

    val cheapestPlanWithFreeTrial: BillingProduct?
        get() = plans.filter { it.trialPeriod > 0 }.minByOrNull { it.priceValueOrZero }
}
