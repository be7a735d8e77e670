package tv.vhx.api.models.product

import java.util.Date

/**
 * How the user holds a product; a purchase for good has no expiry date.
 */
data class PurchaseInfo(
    val productId: Long = 0,
    val expiresAt: Date? = null
)
