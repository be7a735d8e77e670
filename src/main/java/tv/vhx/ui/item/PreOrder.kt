package tv.vhx.ui.item

import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Single
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.product.isPreorder

/**
 * Whether the video can only be had by pre-ordering: it has products, and each of them is a
 * pre-order whose content is not out yet.
 */
fun ItemContext<out OttVideo>.isOnlyOnPreOrder(siteApiClient: VimeoOTTApiClient.SiteApiClient): Single<Boolean> {
    val productIds = item.productIds.orEmpty()
    // A video with no products has nothing to pre-order, answered without a request.
    if (productIds.isEmpty()) return Single.just(false)
    // An empty page answers false, as all() alone would be true for no products.
    return siteApiClient.products(productIds).map { page -> page.items.isNotEmpty() && page.items.all { it.isPreorder() } }
}
