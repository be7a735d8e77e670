/*
 * Pages the items a product unlocks into card rows headed by the product's id and title; each
 * card's context parent comes from the product.
 */
package tv.vhx.tv.details.data

import androidx.leanback.widget.HeaderItem
import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.rx2.await
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.response.ItemsPage
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ContextParent

/**
 * The items a product unlocks.
 */
class TvOttProductRowsPagingSource(private val ottProduct: OTTProduct) :
    ItemsRowsPagingSource(HeaderItem(ottProduct.id, ottProduct.title), ContextParent.from(ottProduct)) {

    /**
     * forceUpdate requests fresh data, and lastOrError waits for the stream to complete and keeps
     * its final page.
     */
    override suspend fun loadPage(page: Int): ItemsPage<out Item> =
        BrandInteractor.siteApiClient.product(ottProduct.id).items(page = page, forceUpdate = true).lastOrError().await()
}
