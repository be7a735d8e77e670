package tv.vhx.api.analytics

/**
 * What the user was doing when tapping a product: a first subscription, a renewal, a purchase or a rental.
 */
enum class PurchaseContext(val value: String) {
    /**
     * The value reaches Segment through the context plugin.
     */
    Subscribe("subscribe"),
    Resubscribe("resubscribe"),
    Buy("buy"),
    Rent("rent")
}
