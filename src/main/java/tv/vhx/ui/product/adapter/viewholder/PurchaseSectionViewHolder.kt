/*
 * Binds the rows of a purchase list in a RecyclerView: a product row, a details row with buy and
 * rent options and legal text, and a button that asks for more options. Each holder gets its
 * callbacks when built and its data only through bind, so taps are passed back to whoever created
 * the holder. The details holder reads the in-app buy and rent offers from ProductAccessInfo. It
 * shows each option only when both that offer and its price are present.
 */
package tv.vhx.ui.product.adapter.viewholder

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.product.getFormattedReleaseDate
import tv.vhx.api.models.product.getRentalAccessPeriodInDays
import tv.vhx.api.models.product.isPreorder
import tv.vhx.billing.BillingProduct
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.databinding.PurchaseDetailsViewBinding
import tv.vhx.databinding.PurchaseMoreOptionsButtonBinding
import tv.vhx.extension.linkify
import tv.vhx.extension.onClick
import tv.vhx.ui.access.ProductAccessInfo
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.label.getFormattedCount
import tv.vhx.util.Branded
import tv.vhx.util.ui.theme.ThemeManager

/**
 * Sealed, so an adapter can use an exhaustive when over exactly these three holder kinds.
 */
sealed class PurchaseSectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    class ItemViewHolder(
        itemView: View,
        onItemSelected: (ItemContext<*>) -> Unit
    ) : PurchaseSectionViewHolder(itemView) {
        private val listItemHolder: VHXListItemHolder

        init {
            // Only Selected actions are forwarded, with their own ItemContext; every other list
            // item action is ignored.
            listItemHolder = VHXListItemHolder(itemView).apply {
                onItemActionCallback = { action ->
                    if (action is VHXListItemHolder.ListItemAction.Selected) {
                        onItemSelected.invoke(action.itemContext)
                    }
                }
            }
        }

        /**
         * Header rows show the product's formatted count as the subtitle, and other rows show the
         * access label. isHeader defaults to false, so callers that leave it out get the label.
         */
        fun bind(productAccessInfo: ProductAccessInfo, isHeader: Boolean = false) {
            listItemHolder.bind(ItemContext(productAccessInfo.product))
            when (isHeader) {
                true -> listItemHolder.setSubtitle(productAccessInfo.product.getFormattedCount())
                false -> listItemHolder.setSubtitle(productAccessInfo.label)
            }
        }
    }

    class PurchaseDetailsViewHolder(
        itemView: View,
        val onPurchaseOptionSelected: (PurchaseType, ProductAccessInfo) -> Unit
    ) : PurchaseSectionViewHolder(itemView) {

        private val binding = PurchaseDetailsViewBinding.bind(itemView)

        fun bind(productAccessInfo: ProductAccessInfo) {
            val buyProduct: BillingProduct? = productAccessInfo.buyInApp
            val rentProduct: BillingProduct? = productAccessInfo.rentInApp

            // A missing offer or an offer without a price hides the button. The click handler is
            // attached only when the option is shown.
            val buyPrice = buyProduct?.price
            binding.buyButton.apply {
                if (buyProduct != null && buyPrice != null) {
                    // Only the buy button is recolored, with a text color that ThemeManager
                    // derives from the branded focus color.
                    setTextColor(ThemeManager.getTextColor(VHXApplication.getColor(Branded.focusColor)))
                    text = itemView.context.getString(R.string.product_buy_text, buyPrice)
                    onClick {
                        onPurchaseOptionSelected.invoke(PurchaseType.BUY, productAccessInfo)
                    }
                } else {
                    visibility = View.GONE
                }
            }

            val rentPrice = rentProduct?.price
            binding.rentButton.apply {
                if (rentProduct != null && rentPrice != null) {
                    text = itemView.context.getString(R.string.product_rent_text, rentPrice)
                    onClick {
                        onPurchaseOptionSelected.invoke(PurchaseType.RENT, productAccessInfo)
                    }
                } else {
                    visibility = View.GONE
                }
            }

            with(binding.rentalDisclaimerTextView) {
                if (rentProduct != null && rentPrice != null) {
                    // The rental period comes from the product itself, not from the rent offer.
                    val rentalPeriodDays = productAccessInfo.product.getRentalAccessPeriodInDays()
                    text = itemView.context.getString(R.string.product_rent_disclaimer_text, rentalPeriodDays)
                } else {
                    visibility = View.GONE
                }
            }

            if (productAccessInfo.product.isPreorder()) {
                val releaseDate = productAccessInfo.product.getFormattedReleaseDate()?.let {
                    itemView.context.getString(R.string.product_preorder_disclaimer_scheduled_date_text, it)
                } ?: itemView.context.getString(R.string.product_preorder_subtitle_unknown_date_text)

                // Forced visible because the rental block above hides this view when there is no
                // rent offer.
                binding.rentalDisclaimerTextView.apply {
                    // With a rent offer, the rental disclaimer is kept and followed by a blank
                    // line. Without one, the text is cleared to empty, so the date stands alone;
                    // for example "X" becomes "X\n\n<date>".
                    text = (if (rentProduct != null) "${text}\n\n" else null).orEmpty()
                    text = "$text$releaseDate"
                    visibility = View.VISIBLE
                }
            }

            with(binding.tosTextView) {
                val tosLinkText = context.getString(R.string.general_terms_of_service_text)
                val privacyLinkText = context.getString(R.string.general_privacy_policy_text)
                // Both link labels are placed into the sentence first, so linkify can then find
                // each label in the final text and attach its URL.
                val tosAndPrivacyText = context.getString(R.string.subscription_terms_and_privacy_text, tosLinkText, privacyLinkText)
                text = context.getString(R.string.product_terms_and_privacy_notice_text, tosAndPrivacyText)
                linkify(tosLinkText, Branded.getTermsOfServiceUrl())
                linkify(privacyLinkText, Branded.getPrivacyPolicyUrl())
            }
        }
    }

    class MoreOptionsViewHolder(itemView: View, val onShowMoreOptionsPressed: (Int) -> Unit) : PurchaseSectionViewHolder(itemView) {

        private val binding = PurchaseMoreOptionsButtonBinding.bind(itemView)

        /**
         * The position captured at bind time is passed back unchanged on click.
         */
        fun bind(position: Int) {
            binding.moreOptionsLabel.apply {
                onClick {
                    onShowMoreOptionsPressed.invoke(position)
                }
            }
        }
    }
}
