/*
 * Carries one purchase-flow step with the product's price, currency, SKU, title and payment term,
 * as built by ThirdPartyAnalyticsIntegration.
 */
package tv.vhx.api.analytics.models

data class PurchaseFlowAnalyticsEvent(
    val type: Type,
    val price: Double,
    val currencyCode: String,
    val productSku: String,
    val productTitle: String,
    val term: PaymentTerm
): BasicAnalyticsEvent() {

    enum class Type {
        ADD_TO_CART,
        BEGIN_CHECKOUT,
        SUBSCRIBE,
        PURCHASE
    }
}
