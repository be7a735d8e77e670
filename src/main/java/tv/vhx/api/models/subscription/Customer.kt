package tv.vhx.api.models.subscription

/**
 * The signed-in user as the service knows them, with what they may watch.
 */
data class Customer(
    val id: String = "",
    val email: String? = null,
    val name: String? = null,
    val subscribed: Boolean = false,
    val neverSubscribed: Boolean = true,
    val subscriptionSource: String? = null,
    val productIds: List<Long> = emptyList()
)
