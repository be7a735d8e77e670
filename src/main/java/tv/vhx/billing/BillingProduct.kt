package tv.vhx.billing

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

    val priceValueOrZero: Double
        get() = priceValue ?: 0.0
}
