/*
 * Leanback versions of the purchase rows for TV: a product header with thumbnail, title and an
 * item-count icon, a details block with buy and rent buttons and combined disclaimer text, and a
 * more-options label built from a state object. Holders get callbacks at construction and data in
 * bind. The details holder reports the chosen PurchaseType along with the ProductAccessInfo it was
 * bound with. Unlike PurchaseSectionViewHolder, it shows an option whenever the offer exists,
 * whatever its price, and moves focus to the first visible button.
 */
package tv.vhx.ui.product.adapter.viewholder

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View

import androidx.leanback.widget.Presenter

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.item.listThumbnailOrBlank
import tv.vhx.api.models.product.getFormattedReleaseDate
import tv.vhx.api.models.product.getRentalAccessPeriodInDays
import tv.vhx.api.models.product.isPreorder
import tv.vhx.billing.BillingProduct
import tv.vhx.databinding.TvPurchaseDetailsLayoutBinding
import tv.vhx.databinding.TvPurchaseMoreOptionsButtonBinding
import tv.vhx.databinding.TvPurchaseProductDetailsLayoutBinding
import tv.vhx.extension.onClick
import tv.vhx.ui.access.ProductAccessInfo
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.product.PurchaseDialogSection
import tv.vhx.util.imaging.loadImage
import tv.vhx.util.ui.theme.ThemeManager

sealed class TvPurchaseSectionViewHolder(itemView: View) : Presenter.ViewHolder(itemView) {
    class TvItemHeaderViewHolder(itemView: View, val onItemSelected: (ItemContext<*>) -> Unit) : TvPurchaseSectionViewHolder(itemView) {

        private val binding = TvPurchaseProductDetailsLayoutBinding.bind(itemView)

        fun bind(productAccessInfo: ProductAccessInfo) {
            binding.productThumbnail.loadImage(productAccessInfo.product.listThumbnailOrBlank)
            binding.productTitle.text = productAccessInfo.product.title
            binding.root.context?.let {
                binding.productItems.setImageDrawable(getItemDrawable(it, productAccessInfo.product.itemsCount))
            }
            binding.productDetailsButton.apply {
                // The details button is tinted with the theme and opens the product through a new
                // ItemContext.
                ThemeManager.tintBackground(this)
                onClick {
                    onItemSelected.invoke(ItemContext(productAccessInfo.product))
                }
            }
        }

        /**
         * Picks one drawable id from the R.array.items typed array by index. The mapping below
         * reaches index 58, so it expects at least 59 entries.
         */
        private fun getItemDrawable(context: Context, itemCount: Int): Drawable? {
            val typedArray = context.resources.obtainTypedArray(R.array.items)

            // Counts up to 50 have their own icon; larger (or negative) counts share bucketed icons.
            val itemIconIndex = when {
                // For instance, 37 items use index 37, 60 use 51, 120 use 53, 320 use 57, and 600
                // or -1 use 58.
                itemCount in 0..50 -> itemCount
                itemCount in 51..74 -> 51
                itemCount in 75..99 -> 52
                itemCount in 100..149 -> 53
                itemCount in 150..199 -> 54
                itemCount in 200..249 -> 55
                itemCount in 250..299 -> 56
                itemCount in 300..499 -> 57
                else -> 58
            }

            // The id is read before recycle, because a TypedArray must not be used once it is
            // returned to the pool. 0 is the fallback when the entry holds no resource.
            val resourceId = typedArray.getResourceId(itemIconIndex, 0)
            typedArray.recycle()
            return context.getDrawable(resourceId)
        }
    }

    class TvPurchaseDetailsViewHolder(itemView: View, val onPurchaseOptionSelected: (PurchaseType, ProductAccessInfo) -> Unit) : TvPurchaseSectionViewHolder(itemView) {

        private val binding = TvPurchaseDetailsLayoutBinding.bind(itemView)

        fun bind(productAccessInfo: ProductAccessInfo) {
            val buyButton = binding.buyButton
            val rentButton = binding.rentButton
            val termsOfService = binding.termsOfService

            val buyProduct: BillingProduct? = productAccessInfo.buyInApp
            val rentProduct: BillingProduct? = productAccessInfo.rentInApp

            // Both buttons are tinted before their visibility is decided.
            ThemeManager.tintBackground(buyButton, rentButton)

            buyButton.apply {
                // The title is formatted even with no offer, so the price argument is then null.
                // The next line hides the button in that case.
                setTitle(VHXApplication.getContext().getString(R.string.product_buy_text, buyProduct?.price))
                // Visibility is set both ways, so a reused holder shows the button again when a
                // later product has the offer.
                setVisibility(if (buyProduct == null) View.GONE else View.VISIBLE)
                onClick {
                    onPurchaseOptionSelected.invoke(PurchaseType.BUY, productAccessInfo)
                }
            }

            rentButton.apply {
                setTitle(VHXApplication.getContext().getString(R.string.product_rent_text, rentProduct?.price))
                setVisibility(if (rentProduct == null) View.GONE else View.VISIBLE)
                onClick {
                    onPurchaseOptionSelected.invoke(PurchaseType.RENT, productAccessInfo)
                }
            }

            // Focus prefers buy over rent. When neither button is shown, focus stays where it was.
            if (buyButton.visibility == View.VISIBLE) {
                buyButton.requestFocus()
            } else if (rentButton.visibility == View.VISIBLE) {
                rentButton.requestFocus()
            }

            var termsOfServiceMessageBuilder = ""

            // The rental disclaimer comes first, then a blank line before the terms notice.
            termsOfServiceMessageBuilder += if (rentProduct != null) {
                val rentalPeriodDays = productAccessInfo.product.getRentalAccessPeriodInDays()
                val text = VHXApplication.getContext().getString(R.string.product_rent_disclaimer_text, rentalPeriodDays)
                "$text\n\n"
            } else {
                ""
            }

            val tosText = VHXApplication.getContext().getString(R.string.general_terms_of_service_text)
            // Only the terms of service label is put into the notice, and the text gets no links.
            val termsNotice = VHXApplication.getContext().getString(R.string.product_terms_and_privacy_notice_text, tosText)
            termsOfServiceMessageBuilder += termsNotice

            if (productAccessInfo.product.isPreorder()) {
                val releaseDate = productAccessInfo.product.getFormattedReleaseDate()?.let {
                    VHXApplication.getContext().getString(R.string.product_preorder_purchased_content_error_message_scheduled_date_text, it)
                } ?: VHXApplication.getContext().getString(R.string.product_preorder_subtitle_unknown_date_text)

                // A preorder replaces the whole message and drops any rental disclaimer. The
                // result is the release date line, a blank line, then the terms notice.
                termsOfServiceMessageBuilder = "$releaseDate\n\n$termsNotice"
            }

            termsOfService.text = termsOfServiceMessageBuilder
        }
    }

    class TvMoreOptionsViewHolder(itemView: View) : TvPurchaseSectionViewHolder(itemView) {
        private val binding = TvPurchaseMoreOptionsButtonBinding.bind(itemView)

        /**
         * Both the text and the end-side icon come from the state's resource ids. The zeros leave
         * the left, top and bottom without drawables.
         */
        fun bind(state: PurchaseDialogSection.MoreOptionsHeader.State) {
            binding.moreOptionsLabel.apply {
                setText(state.textResourceId)
                setCompoundDrawablesWithIntrinsicBounds(0, 0, state.iconResourceId, 0)
            }
        }
    }
}
