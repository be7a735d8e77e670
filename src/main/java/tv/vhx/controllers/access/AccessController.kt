package tv.vhx.controllers.access

import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.controllers.UserController
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Branded

/**
 * What the user may do with an item: a free brand and a subscription open everything, a product
 * the user holds opens its items, and a free video is open to all.
 */
object AccessController {

    /**
     * False until the unlocked ids have loaded, because a null LiveData value counts as not
     * unlocked.
     */
    fun isProductUnlocked(productId: Long): Boolean =
        AccessApiClient.unlockedProductIdsLiveData.value?.contains(productId) == true

    /**
     * Every kind of denial counts as false here.
     */
    fun canWatch(itemContext: ItemContext<*>): Boolean = checkWatch(itemContext) == AccessResult.Granted

    fun canComment(itemContext: ItemContext<*>): Boolean = checkComment(itemContext) == AccessResult.Granted

    /**
     * Commenting takes a signed-in user who may watch the item.
     */
    fun checkComment(itemContext: ItemContext<*>): AccessResult =
        if (!VHXApplication.preferences.isLoggedIn) AccessResult.AccessDenied.RequiresSignIn else checkWatch(itemContext)

    fun checkWatch(itemContext: ItemContext<*>): AccessResult {
        // A product is gated by its own id and a video by the ids of its products. Any other item
        // has no products.
        val productIds = when (val item = itemContext.item) {
            is OttVideo -> item.productIds.orEmpty()
            is OTTProduct -> listOf(item.id)
            else -> emptyList()
        }
        return when {
            // The grants come first, so a free brand, a subscription or one unlocked product opens
            // the item before any denial is considered.
            Branded.isFree || UserController.isSubscriber || productIds.any(::isProductUnlocked) -> AccessResult.Granted
            (itemContext.item as? OttVideo)?.isFree == true -> AccessResult.Granted
            // A free video has already passed by this point. A locked item with at least one
            // product asks for a purchase, and one with none asks for a subscription.
            productIds.isNotEmpty() -> AccessResult.AccessDenied.RequiresPurchase(itemContext)
            else -> AccessResult.AccessDenied.RequiresSubscription
        }
    }
}
