/*
 * Pairs a product with how the user holds it; a purchase with no expiry date never reads as
 * expired.
 */
package tv.vhx.api.models.product.purchased

import java.util.Date
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.PurchaseInfo

/**
 * A product the user bought or rented.
 */
class PurchasedProduct : OTTProduct() {
    var purchaseInfo: PurchaseInfo = PurchaseInfo()

    fun isPurchaseExpired(now: Date = Date()): Boolean = purchaseInfo.expiresAt?.before(now) ?: false
}
