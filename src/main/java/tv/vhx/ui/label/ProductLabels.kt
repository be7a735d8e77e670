package tv.vhx.ui.label

import java.text.DateFormat
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.purchased.PurchasedProduct

/**
 * "1 item", "12 items".
 */
fun OTTProduct.getFormattedCount(): String = VHXApplication.getString(
    if (itemsCount == 1) R.string.general_item_detail_item_singular_text else R.string.general_item_detail_item_plural_text,
    itemsCount
)

/**
 * [text], then when the purchase ends, for a purchase that ends.
 */
fun PurchasedProduct.appendExpirationDateTo(text: CharSequence): CharSequence =
    purchaseInfo.expiresAt?.let {
        "$text \u2022 " + VHXApplication.getString(R.string.product_expiration_date_text, DateFormat.getDateInstance().format(it))
    } ?: text
