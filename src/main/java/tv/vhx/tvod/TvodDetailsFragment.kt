package tv.vhx.tvod

import android.os.Bundle
import androidx.core.os.bundleOf
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.collection.ShownItemDetailsFragment
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationTarget
import tv.vhx.ui.access.ProductAccessInfo
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.product.adapter.PurchaseSectionAdapter

/**
 * A product's page (a title to buy or rent): its details, its purchase section and its items,
 * which stay locked until it is bought.
 */
class TvodDetailsFragment : ShownItemDetailsFragment<OTTProduct>() {

    companion object {
        fun newInstance(productId: Long) = TvodDetailsFragment().apply {
            arguments = bundleOf(ITEM_ID_EXTRA to productId)
        }
    }

    private val purchaseSectionAdapter = PurchaseSectionAdapter(
        onItemSelected = { homeActivity?.navigateTo(itemRouter.getTargetFor(it)) },
        onPurchaseOptionSelected = { _, info ->
            homeActivity?.navigateTo(NavigationTarget.Gate.Purchase(ItemContext(info.product), listOf(info.product), Screen.COLLECTION_DETAIL))
        },
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        itemContentViewState.value = itemContentViewState.value.copy(sectionAdapter = purchaseSectionAdapter)
    }

    override fun load(arguments: Bundle) {
        model.loadItem(BrandInteractor.siteApiClient.product(arguments.getLong(ITEM_ID_EXTRA)).get().map { requireNotNull(it) })
    }

    override fun onItemShown(itemContext: ItemContext<*>) {
        (itemContext.item as? OTTProduct)?.let { purchaseSectionAdapter.productAccessInfo = ProductAccessInfo(it) }
    }
}
