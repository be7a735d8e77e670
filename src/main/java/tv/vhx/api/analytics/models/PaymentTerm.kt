/*
 * Gives each payment term its analytics content type and category; subscriptions share
 * "subscription", while purchase and rental differ in content type.
 */
package tv.vhx.api.analytics.models

enum class PaymentTerm {
    monthly,
    yearly,
    purchase,
    rental
    ;

    val contentType: String
        get() = when (this) {
            monthly, yearly -> "subscription"
            purchase, rental -> this.name
        }

    val category: String
        get() = when (this) {
            monthly, yearly -> "subscription"
            purchase, rental -> "buy"
        }
}
