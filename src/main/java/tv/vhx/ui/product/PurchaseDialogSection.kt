package tv.vhx.ui.product

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import tv.vhx.R
import tv.vhx.ui.access.ProductAccessInfo

/**
 * The parts of the TV purchase screen: a product with its purchase options, and the header that
 * shows or hides the other products.
 */
sealed class PurchaseDialogSection {

    /**
     * The product itself, with its items.
     */
    data class ItemHeader(val productAccessInfo: ProductAccessInfo) : PurchaseDialogSection()

    data class PurchaseDetails(val productAccessInfo: ProductAccessInfo) : PurchaseDialogSection()

    /**
     * COLLAPSED offers to show the other products and EXPANDED offers to close them, each with its
     * matching text and icon.
     */
    data class MoreOptionsHeader(val state: State) : PurchaseDialogSection() {
        enum class State(@StringRes val textResourceId: Int, @DrawableRes val iconResourceId: Int) {
            COLLAPSED(R.string.product_more_options_button, R.drawable.ic_more),
            EXPANDED(R.string.product_fewer_options_button, R.drawable.ic_close)
        }
    }
}
