/*
 * Holds seven concurrent maps keyed by id for the whole process: collections, each collection's
 * item pages, videos, play states, products, each product's item pages and live events. The nested
 * storages are views over these maps, picked by an id. Reads go through stored(), and writes are
 * wrapped in Single or Completable, so a write takes effect only when subscribed. Offline content
 * and local resume info live in the Room database instead, which is opened on first use. clear
 * empties every map and can also empty the offline tables.
 */
package tv.vhx.api.client.local

import com.valrebex.player.ott.models.Item
import io.reactivex.Completable
import io.reactivex.Single
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import tv.vhx.VHXApplication
import tv.vhx.api.client.local.continuewatching.LocalResumeInfoDao
import tv.vhx.api.client.local.offline.OfflineContentDatabase
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.PurchaseInfo
import tv.vhx.api.models.product.purchased.PurchasedProduct
import tv.vhx.api.models.resume.LocalResumeInfo
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.api.response.CategoriesPage
import tv.vhx.api.response.CollectionItemsPage

/**
 * The app's local copy of what the API gave: the catalogue, kept in memory for the life of the
 * process, and the offline content, kept in its database.
 *
 * A read of something never stored fails, so a caller can fall back to the API.
 */
object VimeoOTTLocalStorage {

    var pageSize: Int = 50

    private val collections = ConcurrentHashMap<Long, Collection>()
    /**
     * Maps collection id to page number to items; the TreeMap keeps pages sorted, so a flattened
     * listing comes out in page order.
     */
    private val collectionItemPages = ConcurrentHashMap<Long, TreeMap<Int, List<Item>>>()
    private val videos = ConcurrentHashMap<Long, Video>()
    private val playStates = ConcurrentHashMap<Long, PlayState>()
    private val products = ConcurrentHashMap<Long, OTTProduct>()
    private val productItemPages = ConcurrentHashMap<Long, TreeMap<Int, List<Item>>>()
    private val liveEvents = ConcurrentHashMap<Long, LiveEvent>()

    /**
     * Lazy, so the database is opened only when first needed, and VHXApplication.context must be
     * set by then.
     */
    val offlineContent: OfflineContentStorage by lazy {
        OfflineContentStorage(OfflineContentDatabase.getInstance(VHXApplication.context))
    }

    /**
     * Local resume info survives even when deleteOfflineContent is true, since deleteAll clears
     * only videos and text tracks; that deletion blocks the calling thread.
     */
    fun clear(deleteOfflineContent: Boolean) {
        listOf(collections, collectionItemPages, videos, playStates, products, productItemPages, liveEvents).forEach { it.clear() }
        if (deleteOfflineContent) offlineContent.deleteAll()
    }

    /**
     * Each category is keyed by its id in the collections map, where CollectionStorage reads it
     * later; nothing is stored unless the Single is subscribed.
     */
    fun storeCategories(categoriesPage: CategoriesPage): Single<CategoriesPage> = Single.fromCallable {
        categoriesPage.items.forEach { collections[it.id] = it }
        categoriesPage
    }

    /**
     * Every SiteStorage reads and writes the same process-wide maps, whatever its siteId.
     */
    fun withSite(siteId: Long): SiteStorage = SiteStorage(siteId)

    class SiteStorage(val siteId: Long) {
        fun playStates(): PlayStateStorage = PlayStateStorage

        fun collection(collectionId: Long): CollectionStorage = CollectionStorage(collectionId)

        fun video(videoId: Long): VideoStorage = VideoStorage(videoId)

        fun video(video: Video): VideoStorage = VideoStorage(video.id)

        fun liveEvent(): LiveEventStorage = LiveEventStorage

        fun localResumeInfo(): LocalResumeInfoStorage =
            LocalResumeInfoStorage(OfflineContentDatabase.getInstance(VHXApplication.context).localResumeInfoDao())
    }

    /**
     * A missing video 7, for example, gives a Single that fails with NoSuchElementException "No
     * video 7 stored".
     */
    private fun <T : Any> stored(value: T?, what: String): Single<T> =
        value?.let { Single.just(it) } ?: Single.error(NoSuchElementException("No $what stored"))

    /**
     * Pages are kept by number; storing page 1 starts the listing again.
     */
    private fun TreeMap<Int, List<Item>>.store(page: Int, items: List<Item>) = synchronized(this) {
        // The lock is taken on the map itself, because a TreeMap is not thread-safe and the outer
        // ConcurrentHashMap guards only its own entries. Storing pages 1, 2 and 3 and then page 1
        // again leaves only the new page 1. A page other than 1 is added or replaced without
        // touching the rest.
        if (page == 1) clear()
        put(page, items)
    }

    /**
     * A listing that was never stored reads as empty. Taking the same lock as store keeps a read
     * from seeing a listing that is half reset.
     */
    private fun TreeMap<Int, List<Item>>?.allItems(): List<Item> =
        this?.let { pages -> synchronized(pages) { pages.values.flatten() } } ?: emptyList()

    object PlayStateStorage {
        fun getPlayStateForVideo(videoId: Long): Single<PlayState> = stored(playStates[videoId], "play state for video $videoId")

        fun save(vararg playState: PlayState): Completable = Completable.fromAction {
            // Keyed by each state's videoId, so a later save for a video replaces the earlier one.
            playState.forEach { playStates[it.videoId] = it }
        }
    }

    class CollectionStorage(val collectionId: Long) {

        /**
         * The map only widens the type to nullable; an unknown collection still fails instead of
         * emitting null.
         */
        fun get(): Single<Collection?> = stored(collections[collectionId], "collection $collectionId").map { it }

        fun save(collection: Collection): Single<Collection> = Single.fromCallable {
            collections[collection.id] = collection
            collection
        }

        fun saveItems(collectionItemsPage: CollectionItemsPage, page: Int): Single<CollectionItemsPage> = Single.fromCallable {
            // getOrPut on a ConcurrentMap keeps a single TreeMap per collection, even when two
            // first writes race.
            collectionItemPages.getOrPut(collectionId) { TreeMap() }.store(page, collectionItemsPage.items)
            collectionItemsPage
        }

        /**
         * Every stored item of the collection, in page order; empty when none was stored.
         */
        fun items(): Single<List<Item>> = Single.fromCallable { collectionItemPages[collectionId].allItems() }

        fun collectionContains(item: Item): Single<Boolean> = items().map { items -> items.any { it.id == item.id } }

        fun getAnalyticsTitle(): String = collections[collectionId]?.title.orEmpty()
    }

    class VideoStorage(val videoId: Long) {

        fun get(): Single<Video> = stored(videos[videoId], "video $videoId")

        /**
         * Keyed by the given video's own id, not by this storage's videoId.
         */
        fun saveAsync(video: Video): Single<Video> = Single.fromCallable {
            videos[video.id] = video
            video
        }

        fun getTitle(): String = videos[videoId]?.title.orEmpty()

        fun playState(): Single<PlayState> = PlayStateStorage.getPlayStateForVideo(videoId)

        /**
         * Saves a fresh PlayState, so a duration left out is stored as null and not kept from the
         * previous state.
         */
        fun updatePlayState(timecodeInSecs: Long, durationInSecs: Long? = null): Completable =
            PlayStateStorage.save(PlayState(videoId = videoId, timecode = timecodeInSecs, duration = durationInSecs))
    }

    class ProductStorage(val productId: Long) {

        fun get(): Single<OTTProduct?> = stored(products[productId], "product $productId").map { it }

        fun save(product: OTTProduct): Completable = save(listOf(product))

        /**
         * Follows the same page rule as collection listings: page 1 restarts the product's
         * listing.
         */
        fun saveItems(items: List<Item>, page: Int): Completable = Completable.fromAction {
            productItemPages.getOrPut(productId) { TreeMap() }.store(page, items)
        }

        fun items(): Single<List<Item>> = Single.fromCallable { productItemPages[productId].allItems() }

        companion object {
            /**
             * Each product is keyed by its own id; the instance save delegates here with a
             * one-item list.
             */
            fun save(products: List<OTTProduct>): Completable = Completable.fromAction {
                products.forEach { VimeoOTTLocalStorage.products[it.id] = it }
            }
        }
    }

    /**
     * The purchases among the stored products.
     */
    object PurchaseStorage {

        fun delete(productId: Long): Completable = Completable.fromAction {
            // Removes the product outright; its stored item pages stay.
            products.remove(productId)
        }

        fun listExpired(): Single<List<PurchaseInfo>> = Single.fromCallable {
            // Only products held as PurchasedProduct count, and the result is empty when none has
            // expired.
            products.values.filterIsInstance<PurchasedProduct>()
                .filter { it.isPurchaseExpired() }
                .map { it.purchaseInfo }
        }
    }

    class LocalResumeInfoStorage(private val dao: LocalResumeInfoDao) {

        fun save(localResumeInfo: LocalResumeInfo): Completable = dao.save(localResumeInfo)

        /**
         * Fails with `EmptyResultSetException` when the collection has no resume info. The result keeps
         * the DAO's platform type, so callers may take it as `Single<LocalResumeInfo>` or
         * `Single<LocalResumeInfo?>`.
         */
        fun get(collectionId: Long) = dao.get(collectionId)

        fun delete(collectionId: Long): Completable = dao.delete(collectionId)
    }

    object LiveEventStorage {

        fun get(liveEventId: Long): Single<LiveEvent> = stored(liveEvents[liveEventId], "live event $liveEventId")

        fun saveAsync(liveEvent: LiveEvent): Single<LiveEvent> = Single.fromCallable {
            liveEvents[liveEvent.id] = liveEvent
            liveEvent
        }
    }
}
