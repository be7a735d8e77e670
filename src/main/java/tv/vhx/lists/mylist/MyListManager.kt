/*
 * Reads and changes the watchlist through the My List API client. Pages are read recursively: each
 * page's pagination.next decides whether another request is chained, both for the full refresh and
 * for the membership check. Items are unwrapped with extractRealItem and matched by id plus a type
 * string, the same pair that add and remove send; successful changes are reported to analytics.
 */
package tv.vhx.lists.mylist

import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Completable
import io.reactivex.Single
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.systemCollection
import tv.vhx.api.models.item.extractRealItem
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.ui.item.ItemContext

/**
 * The user's watchlist, the system collection -2.
 */
class MyListManager(private val myListApiClient: VimeoOTTApiClient.MyListApiClient) {

    /**
     * Reads only the first page and uses its pagination total as the collection's count.
     */
    val asyncCollection: Single<Collection?>
        get() = myListApiClient.items().map { page -> systemCollection(COLLECTION_ID, page.pagination.total) }

    /**
     * Reads the whole watchlist again, page by page.
     */
    fun refresh(): Single<List<Item>> = itemsFrom(1)

    /**
     * Looks through the watchlist page by page, up to the page that holds [item].
     */
    fun isOnMyList(item: Item, page: Int = 1): Single<Boolean> {
        val realItem = item.extractRealItem()
        return myListApiClient.items(page).flatMap { itemsPage ->
            val next = itemsPage.pagination.next
            when {
                // Ids alone can collide across kinds, so a video 5 and a collection 5 are told
                // apart by typeOf.
                itemsPage.items.any { it.id == realItem.id && typeOf(it) == typeOf(realItem) } -> Single.just(true)
                // Requiring next > page ends the recursion when next is missing or does not
                // advance; for example, page 3 reporting next 3 yields false.
                next != null && next > page -> isOnMyList(realItem, next)
                else -> Single.just(false)
            }
        }
    }

    fun addToWatchlist(itemContext: ItemContext<*>, screen: Screen): Completable {
        val item = itemContext.item.extractRealItem()
        // The event is sent only after the request completes, and an error skips it.
        return myListApiClient.add(paramsFor(item)).doOnComplete { report(PlatformEventType.WATCHLIST_ITEM_ADDED, item, screen) }
    }

    fun removeFromWatchlist(itemContext: ItemContext<*>, screen: Screen): Completable {
        val item = itemContext.item.extractRealItem()
        return myListApiClient.remove(paramsFor(item)).doOnComplete { report(PlatformEventType.WATCHLIST_ITEM_REMOVED, item, screen) }
    }

    private fun itemsFrom(page: Int): Single<List<Item>> = myListApiClient.items(page).flatMap { itemsPage ->
        val next = itemsPage.pagination.next
        // Puts this page before the rest, so items come back in page order; one failed page fails
        // the whole Single.
        if (next != null && next > page) itemsFrom(next).map { itemsPage.items + it } else Single.just(itemsPage.items)
    }

    private fun paramsFor(item: Item) = hashMapOf<String, String?>("item_id" to item.id.toString(), "item_type" to typeOf(item))

    private fun typeOf(item: Item): String = when (item) {
        is OttVideo -> "video"
        is Collection -> "collection"
        is LiveEvent -> "live_event"
        is OTTProduct -> "product"
        else -> "extra"
    }

    private fun report(type: PlatformEventType, item: Item, screen: Screen) =
        AnalyticsClient.sendEvent(type, screen, itemId = item.id, itemType = AnalyticsItemType.from(item))

    companion object {
        const val COLLECTION_ID = -2L
    }
}
