package tv.vhx.tvod

import android.os.Bundle
import androidx.core.os.bundleOf
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.billing.BillingViewModel
import tv.vhx.collection.ShownItemDetailsFragment
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.access.TvodGateFragment
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.product.adapter.PurchaseSectionAdapter
import tv.vhx.ui.product.adapter.viewholder.PurchaseType

/**
 * A product's page (a title to buy or rent): its details, its purchase section and its items,
 * which stay locked until it is bought.
 */
class TvodDetailsFragment : ShownItemDetailsFragment<OTTProduct>() {

    companion object {
        fun newInstance(productId: Long) = TvodDetailsFragment().apply {
            // load reads the product id back from this argument.
            arguments = bundleOf(ITEM_ID_EXTRA to productId)
        }
    }

    private val purchaseSectionAdapter = PurchaseSectionAdapter(
        onItemSelected = { homeActivity?.navigateTo(itemRouter.getTargetFor(it)) },
        // The gate buys the store's offer that was chosen, to buy or to rent
        onPurchaseOptionSelected = { purchaseType, info ->
            (if (purchaseType == PurchaseType.BUY) info.buyInApp else info.rentInApp)?.let {
                homeActivity?.navigateToFragment(TvodGateFragment.newInstance(GateFragment.BuyInfo(info.product.id, it.id)))
            }
        },
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // copy keeps the rest of the view state and only adds the purchase section.
        itemContentViewState.value = itemContentViewState.value.copy(sectionAdapter = purchaseSectionAdapter)
    }

    override fun load(arguments: Bundle) {
        // A missing product fails the load with IllegalArgumentException instead of showing a null
        // item.
        model.loadItem(BrandInteractor.siteApiClient.product(arguments.getLong(ITEM_ID_EXTRA)).get().map { requireNotNull(it) })
    }

    override fun onItemShown(itemContext: ItemContext<*>) {
        // The purchase section shows once the store told what it offers for the product (nothing when it did not answer)
        val product = itemContext.item as? OTTProduct ?: return
        // Only one product is asked for, so first() is its info. The subscription ends with the
        // fragment's disposables.
        BillingViewModel.productAccessInfos(listOf(product))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy { purchaseSectionAdapter.productAccessInfo = it.first() }
            .addTo(disposables)
    }
}
