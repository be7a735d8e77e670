package tv.vhx.api.models.subscription

/**
 * What the app keeps of the signed-in user's subscription between runs.
 */
data class UserSubscriptionInfo(
    val subscribed: Boolean = false,
    val neverSubscribed: Boolean = true,
    val subscriptionSource: String? = null
)
