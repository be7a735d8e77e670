/*
 * Builds calls to the service's REST API, grouped by what they act on: a site, a collection, a
 * user, a live event, a product or an extra file. Each small client holds only the id it was made
 * with and forwards to ApiServices, handing back the Rx Single or Completable as is, so nothing is
 * sent until the caller subscribes. SiteRemoteAPIClient hands out the collection, live event and
 * product clients, and turns search input into query parameters.
 */
package tv.vhx.api.client.remote

import com.valrebex.player.ott.models.video.LatestVideoLiveStatus
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import io.reactivex.Completable
import io.reactivex.Single
import tv.vhx.VHXApplication
import tv.vhx.api.ApiServices
import tv.vhx.api.RestClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video
import tv.vhx.api.response.CategoriesPage
import tv.vhx.api.response.CollectionItemsPage
import tv.vhx.api.response.ProductsPage
import tv.vhx.api.response.ResultsPage
import tv.vhx.api.response.UpNextPageItemsPage
import tv.vhx.api.response.VideosPage
import tv.vhx.lists.mylist.MyListManager
import tv.vhx.search.SearchFilter
import tv.vhx.search.SearchFilterOption
import tv.vhx.search.SearchFilterOptionsResponse
import tv.vhx.search.SearchFiltersResponse
import tv.vhx.tvod.PurchasesManager
import tv.vhx.ui.item.UpNextContext
import tv.vhx.watching.ResumeManager

/**
 * The remote half of [VimeoOTTApiClient]: each call goes to the service's API.
 */
object VimeoOTTRemoteApiClient {

    /**
     * Read through RestClient on every access rather than kept in a field, so each call uses
     * whatever ApiServices RestClient holds at that moment.
     */
    private val api: ApiServices
        get() = RestClient.getApiServices()

    /**
     * Calls that need neither a site nor a user.
     */
    object PublicApi

    class SiteRemoteAPIClient(val siteId: String) {

        /**
         * The page size comes from the shared settings, not from the caller, so every categories
         * page asks for the same size.
         */
        fun categories(page: Int): Single<CategoriesPage> =
            api.categories(siteId, page, VimeoOTTApiClient.settings.categoriesPageSize)

        /**
         * The ids go as one comma-joined string, so listOf(3, 7) is sent as "3,7".
         */
        fun products(productIds: List<Long>, page: Int, pageSize: Int?): Single<ProductsPage> =
            api.products(siteId, productIds.joinToString(","), page, pageSize)

        fun subscriptions(page: Int, pageSize: Int?): Single<ProductsPage> = api.subscriptions(siteId, page, pageSize)

        fun collection(collectionId: Long): Single<Collection> = api.collection(collectionId)

        /**
         * A null collection throws IllegalArgumentException right away, before any request, rather
         * than giving a failed Single.
         */
        fun collectionApi(collection: Collection?): CollectionRemoteApiClient =
            CollectionRemoteApiClient(requireNotNull(collection) { "No collection" }.id)

        fun video(videoId: Long): Single<Video> = api.video(videoId)

        /**
         * Without an up-next context, both its id and its type value go as null.
         */
        fun upNextVideos(videoId: Long, upNextContext: UpNextContext?, page: Int): Single<UpNextPageItemsPage> =
            api.upNextVideos(videoId, upNextContext?.id, upNextContext?.type?.value, page)

        fun liveEventApi(liveEventId: Long): LiveEventRemoteApiClient = LiveEventRemoteApiClient(liveEventId)

        fun withProduct(productId: Long): ProductRemoteApiClient = ProductRemoteApiClient(productId)

        fun searchFilters(): Single<SearchFiltersResponse> = api.searchFilters(siteId)

        fun searchFilterOptions(filter: SearchFilter, page: Int): Single<SearchFilterOptionsResponse> =
            api.searchFilterOptions(siteId, filter.key, page)

        /**
         * The three search overloads share search(): a text query and a metadata key and value
         * pair are passed one at a time, with the unused one sent as null.
         */
        fun searchForVideos(query: String, selectedFilters: Map<SearchFilter, Set<SearchFilterOption>>?, page: Int, pageSize: Int?): Single<ResultsPage> =
            search("videos", query, null, selectedFilters, page, pageSize)

        fun searchForVideos(metadata: SearchableMetadata, selectedFilters: Map<SearchFilter, Set<SearchFilterOption>>?, page: Int, pageSize: Int?): Single<ResultsPage> =
            search("videos", null, metadata, selectedFilters, page, pageSize)

        fun searchForCollections(query: String, selectedFilters: Map<SearchFilter, Set<SearchFilterOption>>?, page: Int, pageSize: Int?): Single<ResultsPage> =
            search("collections", query, null, selectedFilters, page, pageSize)

        private fun search(
            type: String,
            query: String?,
            metadata: SearchableMetadata?,
            selectedFilters: Map<SearchFilter, Set<SearchFilterOption>>?,
            page: Int,
            pageSize: Int?
        ): Single<ResultsPage> {
            // Only filters with at least one chosen option are kept, and each filter's option
            // values are joined by commas. For example {f1: {a, b}, f2: {}}, with option values a
            // and b, gives {f1.key: "a,b"}. A null map gives no filters.
            val filters = selectedFilters.orEmpty()
                .filterValues { it.isNotEmpty() }
                .map { (filter, options) -> filter.key to options.joinToString(",") { it.value } }
                .toMap()
            return api.search(siteId, type, query, metadata?.queryKey, metadata?.queryValue, filters, page, pageSize)
        }
    }

    /**
     * The items of a collection; the system collections (resume, my list, purchases) are the user's.
     */
    class CollectionRemoteApiClient(val collectionId: Long) {

        /**
         * Non-negative ids are catalogue collections. Negative ids are the user's system
         * collections and need a stored user id; without one the Single fails with
         * IllegalStateException. A negative id that matches none of them fails with
         * IllegalArgumentException.
         */
        fun items(page: Int, pageSize: Int?, sortBy: String?): Single<CollectionItemsPage> {
            val userId = VHXApplication.preferences.userId
            return when {
                collectionId >= 0 -> api.collectionItems(collectionId, page, pageSize, sortBy)
                userId == null -> Single.error(IllegalStateException("No user for the system collection $collectionId"))
                collectionId == ResumeManager.COLLECTION_ID -> api.resume(userId, page, pageSize)
                collectionId == MyListManager.COLLECTION_ID -> api.watchlist(userId, page, pageSize)
                // Purchases come back as a products page and are rewrapped as collection items
                // with the same pagination.
                collectionId == PurchasesManager.COLLECTION_ID -> api.userProducts(userId, page, pageSize)
                    .map { CollectionItemsPage(it.items, it.pagination) }
                else -> Single.error(IllegalArgumentException("Unknown collection $collectionId"))
            }
        }

        /**
         * Unlike items(), this takes the user id from the caller and sends the collection id as it
         * is.
         */
        fun resume(userId: String): Single<ItemListPage<Video>> = api.collectionResume(collectionId, userId)
    }

    /**
     * Each call goes to the endpoints of the given userId.
     */
    class UserRemoteApiClient(val userId: String, val siteRemoteApiClient: SiteRemoteAPIClient) {

        fun getWatchlist(page: Int, pageSize: Int?): Single<CollectionItemsPage> = api.watchlist(userId, page, pageSize)

        fun addToWatchList(params: HashMap<String, String?>): Completable = api.addToWatchlist(userId, params)

        fun removeFromWatchList(params: HashMap<String, String?>): Completable = api.removeFromWatchlist(userId, params)

        fun getResume(page: Int, pageSize: Int?): Single<CollectionItemsPage> = api.resume(userId, page, pageSize)

        fun userProducts(page: Int, pageSize: Int?): Single<ProductsPage> = api.userProducts(userId, page, pageSize)

        /**
         * The duration is optional and may be sent as null.
         */
        fun updatePlayState(videoId: Long, timecode: Long, duration: Long?): Completable =
            api.updatePlayState(userId, videoId, timecode, duration)
    }

    class LiveEventRemoteApiClient(val liveEventId: Long) {

        fun get(): Single<LiveEvent> = api.liveEvent(liveEventId)

        fun pastVideos(page: Int, pageSize: Int?, sortBy: String? = null): Single<VideosPage> =
            api.liveEventVideos(liveEventId, page, pageSize, sortBy)

        /**
         * Asks only for the status, not the whole event as get() does.
         */
        fun status(): Single<LatestVideoLiveStatus> = api.liveEventStatus(liveEventId)
    }

    class ProductRemoteApiClient(val productId: Long) {

        fun get(): Single<OTTProduct> = api.product(productId)

        fun items(page: Int, pageSize: Int?): Single<CollectionItemsPage> = api.productItems(productId, page, pageSize)
    }

    class ExtrasRemoteApiClient(val extraFileId: Long, val remoteApiClient: SiteRemoteAPIClient) {

        fun get(): Single<ExtraFile> = api.extra(extraFileId)
    }
}
