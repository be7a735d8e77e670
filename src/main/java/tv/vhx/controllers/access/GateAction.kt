package tv.vhx.controllers.access

import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Single
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.ui.item.ItemContext

/**
 * What the user has to do to get past an [AccessResult.AccessDenied].
 */
sealed class GateAction {

    object SignIn : GateAction()

    object Subscribe : GateAction()

    /**
     * Buy or rent one of [products] to unlock [itemContext].
     */
    class Purchase(val itemContext: ItemContext<*>, val products: List<OTTProduct>) : GateAction()

    /**
     * Turns a denial into the step the user must take. Only a purchase needs a request.
     */
    class Factory(private val siteApiClient: VimeoOTTApiClient.SiteApiClient) {

        /**
         * A denied purchase loads the products that unlock the item.
         */
        fun from(accessDenied: AccessResult.AccessDenied): Single<GateAction> = when (accessDenied) {
            // Sign-in and subscribe need nothing loaded, so they resolve at once.
            AccessResult.AccessDenied.RequiresSignIn -> Single.just(SignIn)
            AccessResult.AccessDenied.RequiresSubscription -> Single.just(Subscribe)
            is AccessResult.AccessDenied.RequiresPurchase -> {
                val itemContext = accessDenied.itemContext
                // Uses the same product ids checkWatch does, so the offer lists the products that
                // would unlock the item.
                val productIds = when (val item = itemContext.item) {
                    is OTTProduct -> listOf(item.id)
                    is OttVideo -> item.productIds.orEmpty()
                    else -> emptyList()
                }
                // A failed products request fails the returned Single. On success the Purchase
                // holds whatever items the page returned, which may be none.
                siteApiClient.products(productIds).map { page -> Purchase(itemContext, page.items) }
            }
        }
    }
}
