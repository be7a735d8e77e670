package tv.vhx.ui.access

import tv.vhx.api.models.product.OTTProduct
import tv.vhx.billing.BillingProduct

/**
 * A product with what the user can do to watch it: the store's offers to buy or rent it (none
 * when the store offers nothing), and a [label] for its access.
 */
data class ProductAccessInfo(
    val product: OTTProduct,
    val label: CharSequence? = null,
    val buyInApp: BillingProduct? = null,
    val rentInApp: BillingProduct? = null,
)
