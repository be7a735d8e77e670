/*
 * Routes data access for sites, users, collections, videos, live events, products, comments,
 * search and offline downloads through one singleton. SiteApiClient objects are cached per site id
 * and hand out per-entity clients, most of which pair a remote client derived from the site's
 * remote client with storage derived from the site's storage. Many reads follow
 * FetchPriorityStrategy. Paged lists on page 1 emit cached items and then the fresh remote page,
 * with play states refreshed through PlayStateController. User-scoped clients hang off
 * UserApiClient, and OfflineContentApi forwards download bookkeeping to local storage.
 */
package tv.vhx.api.client

import androidx.lifecycle.LiveData
import com.valrebex.player.offline.DownloadUtil
import com.valrebex.player.offline.completed
import com.valrebex.player.ott.api.OttClient
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.LatestVideoLiveStatus
import com.valrebex.player.ott.models.video.OttStream
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.api.client.local.VimeoOTTLocalStorage.CollectionStorage
import tv.vhx.api.client.local.VimeoOTTLocalStorage.LiveEventStorage
import tv.vhx.api.client.local.VimeoOTTLocalStorage.LocalResumeInfoStorage
import tv.vhx.api.client.local.VimeoOTTLocalStorage.ProductStorage
import tv.vhx.api.client.local.VimeoOTTLocalStorage.VideoStorage
import tv.vhx.api.client.remote.VimeoOTTRemoteApiClient
import tv.vhx.api.client.remote.VimeoOTTRemoteApiClient.CollectionRemoteApiClient
import tv.vhx.api.client.remote.VimeoOTTRemoteApiClient.ExtrasRemoteApiClient
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.Pagination
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.PurchaseInfo
import tv.vhx.api.models.product.purchased.PurchasedProduct
import tv.vhx.api.models.resume.LocalResumeInfo
import tv.vhx.api.models.video.ApiTextTrack
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.api.models.video.comment.NewComment
import tv.vhx.api.models.video.getUrlForComments
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.api.response.CategoriesPage
import tv.vhx.api.response.CollectionItemsPage
import tv.vhx.api.response.ProductsPage
import tv.vhx.api.response.ResultsPage
import tv.vhx.api.response.UpNextPageItemsPage
import tv.vhx.api.response.VideosPage
import tv.vhx.controllers.PlayStateController
import tv.vhx.controllers.ProtectedAccountException
import tv.vhx.controllers.UserController
import tv.vhx.controllers.UserNotAuthenticatedException
import tv.vhx.extension.getValueOrEmpty
import tv.vhx.extension.infoLog
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.interactors.product.SortProductsPageInteractor
import tv.vhx.lists.mylist.MyListManager
import tv.vhx.search.SearchFilter
import tv.vhx.search.SearchFilterOption
import tv.vhx.search.SearchFilterOptionsResponse
import tv.vhx.search.SearchFiltersResponse
import tv.vhx.tvod.PurchasesManager
import tv.vhx.ui.item.UpNextContext
import tv.vhx.util.download.provider.DownloadStreamProvider
import tv.vhx.watching.ResumeManager

object VimeoOTTApiClient {

    ////////////////////////////////
    /////    Settings
    ////////////////////////////////

    var settings: Settings = Settings()
        set(value) {
            field = value
            // Only an assignment reaches this setter, so the default Settings built at startup is
            // never pushed into local storage; until settings is assigned once, storage keeps
            // whatever page size it already had.
            localStorage.pageSize = value.collectionsPageSize
        }

    /**
     * Immutable, so change it by assigning a copy, e.g. settings =
     * settings.copy(collectionsPageSize = 20), which runs the setter and forwards 20 to local
     * storage.
     */
    data class Settings(
        // Number of categories to fetch per page
        val categoriesPageSize: Int = 15,

        // Number of videos in a collection to fetch per page
        val collectionsPageSize: Int = 50
    )

    ////////////////////////////////
    /////    Internal stuff
    ////////////////////////////////

    private val siteApiCache = ApiClientCacheByLong<SiteApiClient>()

    /**
     * Shared storage singleton; each SiteApiClient derives its site-scoped storage from it through
     * withSite, and OfflineContentApi reads offlineContent from it directly.
     */
    private val localStorage: VimeoOTTLocalStorage = VimeoOTTLocalStorage

    // Accounts that can't be deleted from the app
    private val protectedAccounts = listOf("protected.account@mail.example")

    ////////////////////////////////
    /////    Clients
    ////////////////////////////////

    val publicApi = VimeoOTTRemoteApiClient.PublicApi

    /**
     * Points at the nested OfflineContentApi object, so this property and the object name reach
     * the same instance.
     */
    val offlineContentApi = OfflineContentApi

    /**
     * Clear data from local storage on a background thread.
     *
     * @param deleteOfflineContent whether offline videos are deleted as well
     */
    fun clearLocalStorage(deleteOfflineContent: Boolean) {
        // scheduleDirect returns at once and gives the caller no completion signal, so reads
        // issued right after this call may still see the old data.
        Schedulers.io().scheduleDirect {
            localStorage.clear(deleteOfflineContent)
        }
    }

    suspend fun clearOfflineContent() {
        // Runs the same deletion as OfflineContentApi.deleteAll but on the IO dispatcher, and
        // suspends the caller until it has finished, unlike clearLocalStorage.
        withContext(Dispatchers.IO) { localStorage.offlineContent.deleteAll() }
    }

    fun site(siteId: Long): SiteApiClient {
        // The cache is handed a factory that builds a SiteApiClient for siteId, and callers reuse
        // whatever the cache returns, so the per-site user and product caches live on that
        // returned instance.
        return siteApiCache.get(siteId) {
            SiteApiClient(siteId)
        }
    }

    ////////////////////////////////
    /////    Fetching Priority
    ////////////////////////////////

    /**
     * Defines where an object should be fetched from.
     */
    enum class FetchPriorityStrategy {
        /**
         * Retrieves item from local data source; will not try to fetch and sync with the remote source.
         */
        LOCAL,

        /**
         * Retrieves item from the remote source.
         */
        REMOTE,

        /**
         * Retrieves item from local data source, falling back to the remote source when that fails.
         */
        COMBINED
    }

    ////////////////////////////////
    /////    SiteApiClient
    ////////////////////////////////

    @Suppress("MemberVisibilityCanBePrivate")
    class SiteApiClient(val siteId: Long) {

        /**
         * Keyed by userId in user(), so each user of this site keeps one UserApiClient together
         * with its lazily built managers and API clients.
         */
        private val userApiClientCache = ApiClientCacheByString<UserApiClient>()

        /**
         * The remote API takes the site id as a string; user, product, collection, live event and
         * extras remote clients are all derived from this instance.
         */
        val remoteApiClient = VimeoOTTRemoteApiClient.SiteRemoteAPIClient(siteId.toString())
        /**
         * Site-scoped view over the shared storage; collection, video, play state, live event and
         * resume info storages are obtained from it.
         */
        val siteStorage = localStorage.withSite(siteId)

        ////////////////////////////////
        /////    SEARCH
        ////////////////////////////////

        val searchApi: SearchApiClient by lazy { SearchApiClient(this) }

        ////////////////////////////////
        /////    CATEGORIES
        ////////////////////////////////

        fun categories(page: Int): Single<CategoriesPage> {
            // Each fetched page goes through storeCategories before anything is emitted, so the
            // Single emits what storage returns and a storage error fails the call; the whole
            // chain, network included, is subscribed on the IO scheduler.
            return remoteApiClient.categories(page = page)
                .flatMap { categoriesPage ->
                    // Save categories in local db
                    return@flatMap localStorage.storeCategories(categoriesPage)
                }.subscribeOn(Schedulers.io())
        }

        ////////////////////////////////
        /////    PRODUCTS
        ////////////////////////////////

        private val productApiCache = ApiClientCacheByLong<ProductApiClient>()

        fun product(productId: Long): ProductApiClient {
            // Unlike collection, video and live event clients, which are rebuilt on every call,
            // product clients are cached per productId inside this site client.
            return productApiCache.get(productId) { ProductApiClient(productId, this) }
        }

        fun products(
            productIds: List<Long>,
            page: Int = 1,
            pageSize: Int? = null
        ): Single<ProductsPage> {
            // Two steps run in order: BrandInteractor may patch the page for the requested ids,
            // then SortProductsPageInteractor orders it against productIds, so the sort sees the
            // patched items. No scheduler is set here.
            return remoteApiClient.products(productIds = productIds, page = page, pageSize = pageSize)
                .map { productsPage ->
                    BrandInteractor.patchProductsPageIfNeeded(productIds, productsPage)
                }
                .map { productsPage ->
                    SortProductsPageInteractor.sort(productIds = productIds, page = productsPage)
                }
        }

        fun subscriptions(page: Int = 1, pageSize: Int? = null): Single<ProductsPage> {
            // Passed straight to the remote client; nothing is cached or stored.
            return remoteApiClient.subscriptions(page = page, pageSize = pageSize)
        }

        ////////////////////////////////
        /////    COLLECTIONS
        ////////////////////////////////

        /**
         * Builds the [CollectionApiClient] from the given [Collection.id].
         */
        fun collection(collection: Collection): CollectionApiClient {
            // Only the id is used; the rest of the Collection object is ignored.
            return collection(collection.id)
        }

        /**
         * For system collections (the ones with negative id), see [UserApiClient].
         */
        fun collection(collectionId: Long): CollectionApiClient {
            // Returns a new client on every call, so its memoised remote client is not shared
            // between calls; negative system ids are redirected inside
            // CollectionApiClient.get(forceUpdate).
            return CollectionApiClient(collectionId, this)
        }

        ////////////////////////////////
        /////    SERIES INFO
        ////////////////////////////////

        fun seriesInfo(): SeriesInfoApiClient {
            // New instance per call; it only wraps the site's local resume info storage.
            return SeriesInfoApiClient(this)
        }

        ////////////////////////////////
        /////    VIDEOS
        ////////////////////////////////

        /**
         * Builds the [VideoApiClient] from the given [Video.id].
         */
        fun video(video: Video): VideoApiClient {
            // Passing the Video lets the storage be built from the object itself through
            // siteStorage.video(video) rather than from the id alone.
            return VideoApiClient(video, this)
        }

        fun video(videoId: Long): VideoApiClient {
            return VideoApiClient(videoId, this)
        }

        ////////////////////////////////
        /////    LIVE EVENTS
        ////////////////////////////////

        fun liveEvent(liveEventId: Long): LiveEventApiClient {
            // New instance per call; live event state lives in the site's live event storage, not
            // in this client.
            return LiveEventApiClient(liveEventId, this)
        }

        ////////////////////////////////
        /////    EXTRA FILES
        ////////////////////////////////

        fun extra(extraFileId: Long): ExtrasApiClient {
            // New instance per call; extras have no local storage.
            return ExtrasApiClient(extraFileId, this)
        }

        ////////////////////////////////
        /////    USERS
        ////////////////////////////////

        fun user(userId: String): UserApiClient {
            // Cached per userId, so repeated calls for the same user reuse one client and its
            // lazily created managers.
            return userApiClientCache.get(userId) { UserApiClient(userId = userId, siteApiClient = this) }
        }
    }

    ////////////////////////////////
    /////    UserApiClient
    ////////////////////////////////

    @Suppress("MemberVisibilityCanBePrivate")
    class UserApiClient(val userId: String, val siteApiClient: SiteApiClient) {

        /**
         * Derived from the site's remote client, so user requests are scoped to both this site and
         * this userId.
         */
        val remoteApiClient = VimeoOTTRemoteApiClient.UserRemoteApiClient(userId, siteApiClient.remoteApiClient)

        ////////////////////////////////
        /////    MANAGERS
        ////////////////////////////////

        val resumeManager: ResumeManager by lazy {
            // Each manager wraps the matching API client from below; being lazy, it is built on
            // first read and then reused for the life of this UserApiClient.
            ResumeManager(resumeApiClient = this.resumeApi)
        }

        val myListManager: MyListManager by lazy {
            MyListManager(myListApiClient = this.myListApi)
        }

        val purchasesManager: PurchasesManager by lazy {
            PurchasesManager(purchasesApiClient = this.purchasesApi)
        }

        ////////////////////////////////
        /////    USER API
        ////////////////////////////////

        val playStateApi : PlayStateApiClient by lazy {
            // Each API client keeps a back-reference to this UserApiClient to reach userId, its
            // remote client and the site's storage.
            PlayStateApiClient(userApiClient = this)
        }

        val myListApi : MyListApiClient by lazy {
            MyListApiClient(userApiClient = this)
        }

        val resumeApi : ResumeApiClient by lazy {
            ResumeApiClient(userApiClient = this)
        }

        val purchasesApi : PurchasesApiClient by lazy {
            PurchasesApiClient(userApiClient = this)
        }

        val accountApi : AccountApiClient by lazy {
            AccountApiClient(userApiClient = this)
        }
    }

    ////////////////////////////////
    /////    AccountApiClient
    ////////////////////////////////

    class AccountApiClient(private val userApiClient: UserApiClient) {

        /**
         * The email is read from preferences, not taken from this client; a match in
         * protectedAccounts yields an immediate ProtectedAccountException with no request sent,
         * otherwise the delete request is sent for userApiClient.userId. Both paths are subscribed
         * on IO.
         */
        fun delete(): Completable {
            val userEmail = VHXApplication.preferences.userEmail
            val deleteAccountCompletable =
                if (userEmail in protectedAccounts) {
                    Completable.error(ProtectedAccountException())
                } else {
                    RestClient.getApiServices().deleteAccount(userApiClient.userId)
                }
            return deleteAccountCompletable.subscribeOn(Schedulers.io())
        }
    }

    ////////////////////////////////
    /////    PlayStateApiClient
    ////////////////////////////////

    class PlayStateApiClient(private val userApiClient: UserApiClient) {
        /**
         * Play states are stored per site, so the same video id on two sites keeps separate
         * states.
         */
        private val playStateStorage = userApiClient.siteApiClient.siteStorage.playStates()

        fun updatePlayStateFor(videoIds: List<Long>): Single<List<PlayState>> {
            // Fetches remote play states for videoIds, keeps only PlayState instances, picks for
            // each video the newer of local and remote, saves the picks and emits them.
            return OttClient.getInstance()
                    .playStatesFor(userApiClient.userId, videoIds)
                    .flatMap { remotePlayStates ->
                        val remotePlayStateList = remotePlayStates.filterIsInstance<PlayState>()

                        // The most recent of the local and remote play states is kept
                        val playStateToSave = remotePlayStateList.map { remotePlayState ->
                            return@map try {
                                // blockingGet runs inside flatMap, so this lookup blocks the
                                // thread that delivers the remote result; any error it raises,
                                // including a missing local state, lands in the catch below.
                                val localPlayState = playStateStorage.getPlayStateForVideo(videoId = remotePlayState.videoId).blockingGet()
                                // Strictly greater wins: local timestamp 200 against remote 150
                                // keeps local, while 150 against 150 keeps remote.
                                if (localPlayState != null && localPlayState.timestamp > remotePlayState.timestamp) {
                                    localPlayState
                                } else {
                                    remotePlayState
                                }
                            } catch (e: Throwable) {
                                // No local play state: keep the remote one.
                                remotePlayState
                            }
                        }

                        // An empty result skips storage and emits the empty list; otherwise all
                        // picks are saved in one call and the list is emitted only after that save
                        // completes, so a save error fails the Single.
                        if (playStateToSave.isEmpty()) {
                            Single.just(playStateToSave)
                        } else {
                            playStateStorage.save(*playStateToSave.toTypedArray()).andThen(Single.just(playStateToSave))
                        }
                    }
        }
    }

    ////////////////////////////////
    /////    MyListApiClient
    ////////////////////////////////

    class MyListApiClient(private val userApiClient: UserApiClient) {

        fun items(page: Int = 1, pageSize: Int? = null): Single<CollectionItemsPage> {
            // The remote watchlist Single is handed to PlayStateController, which refreshes play
            // states for the page items; nothing is stored locally here.
            return PlayStateController.updatePlayStatesCollectionItemsPage(
                remoteApiCall = userApiClient.remoteApiClient.getWatchlist(page = page, pageSize = pageSize)
            )
        }

        fun add(params: HashMap<String, String?>): Completable {
            // The caller builds params; they go to the remote watchlist call unchanged, with no
            // local update.
            return userApiClient.remoteApiClient.addToWatchList(params = params)
        }

        fun remove(params: HashMap<String, String?>): Completable {
            // Same contract as add: params pass through unchanged and only the remote list
            // changes.
            return userApiClient.remoteApiClient.removeFromWatchList(params = params)
        }
    }

    ////////////////////////////////
    /////    ResumeApiClient
    ////////////////////////////////

    class ResumeApiClient(private val userApiClient: UserApiClient) {

        fun items(page: Int = 1, pageSize: Int? = null): Single<CollectionItemsPage> {
            // Same flow as the watchlist: remote resume page, then play states refreshed by
            // PlayStateController.
            return PlayStateController.updatePlayStatesCollectionItemsPage(
                remoteApiCall = userApiClient.remoteApiClient.getResume(page = page, pageSize = pageSize)
            )
        }
    }

    ////////////////////////////////
    /////    PurchasesApiClient
    ////////////////////////////////

    class PurchasesApiClient(private val userApiClient: UserApiClient) {

        /**
         * Uses the global purchase storage object rather than the site-scoped storage held by
         * SiteApiClient.
         */
        private val purchaseStorage = VimeoOTTLocalStorage.PurchaseStorage

        fun items(page: Int = 1, pageSize: Int? = null): Single<ProductsPage> {
            // Fetches the user's purchased products, optionally rewrites expiry for testing, saves
            // every remaining item into ProductStorage and emits the page only after that save
            // completes; all of it is subscribed on IO.
            return userApiClient.remoteApiClient.userProducts(page = page, pageSize = pageSize)
                .map { productsPage ->
                    val items =
                        if (VHXApplication.isUsingQaServer) {
                            // With isUsingQaServer and forceExpiresAt both set, each
                            // PurchasedProduct gets that expiry and is dropped if now expired;
                            // items that are not PurchasedProduct are dropped as well, because the
                            // failed cast yields null and mapNotNull discards it. A null
                            // forceExpiresAt keeps the server items unchanged.
                            forceExpiresAt?.let { mockExpiration ->
                                productsPage.items.mapNotNull { product ->
                                    (product as? PurchasedProduct)
                                        ?.also { purchasedProduct ->
                                            purchasedProduct.purchaseInfo = purchasedProduct.purchaseInfo.copy(expiresAt = mockExpiration)
                                        }
                                        ?.takeUnless { purchasedProduct -> purchasedProduct.isPurchaseExpired() }
                                }
                            } ?: productsPage.items
                        } else {
                            productsPage.items
                        }

                    // Pagination is copied from the server page even when items were filtered out,
                    // so its counts describe the server page, not this list.
                    ProductsPage(items = items, pagination = productsPage.pagination)
                }
                .flatMap { productsPage ->
                    // Store products in local db
                    VimeoOTTLocalStorage.ProductStorage.save(productsPage.items).toSingle { productsPage }
                }
                .subscribeOn(Schedulers.io())
        }

        fun delete(productId: Long) : Completable {
            // Local only: removes the stored purchase for productId and sends no request.
            return purchaseStorage.delete(productId = productId)
        }

        fun listExpired(): Single<List<PurchaseInfo>> {
            // Expired purchases as known to local storage; no remote call is made.
            return purchaseStorage.listExpired()
        }

        companion object {
            /**
             * Shared by every PurchasesApiClient and read only on the QA server path in items;
             * null turns the override off.
             */
            var forceExpiresAt: Date? = null
        }
    }

    ////////////////////////////////
    /////    CollectionApiClient
    ////////////////////////////////

    @Suppress("MemberVisibilityCanBePrivate")
    class CollectionApiClient(val collectionId: Long, val siteApiClient: SiteApiClient) {

        /**
         * Storage scoped to this collection id within the site; getRemote reads the id back from
         * it.
         */
        private val collectionStorage: CollectionStorage = siteApiClient.siteStorage.collection(collectionId)
        /**
         * Filled by getAsyncRemoteClient after the first successful get; per instance, so a fresh
         * CollectionApiClient starts without it.
         */
        private var cachedCollectionRemoteApiClient: CollectionRemoteApiClient? = null

        fun getCached(): Single<Collection?> {
            // Reads local storage only, on IO.
            return collectionStorage.get().subscribeOn(Schedulers.io())
        }

        fun getRemote(): Single<Collection?> {
            // Fetches on IO and then saves, so the Single emits the collection as returned by
            // storage and a save error fails the call.
            return siteApiClient.remoteApiClient.collection(collectionId = collectionStorage.collectionId)
                    .subscribeOn(Schedulers.io())
                    .flatMap { collection -> save(collection) }
        }

        /**
         * System collection ids return the signed-in user's manager collection; with no manager,
         * UserNotAuthenticatedException is thrown synchronously by this call instead of being
         * emitted. Other ids go remote when forceUpdate is set, else cache first.
         */
        fun get(forceUpdate: Boolean = false): Single<Collection?> {
            // System collections: resume (-1), purchases (-3) and my list (-2)
            when (collectionId) {
                ResumeManager.COLLECTION_ID -> {
                    UserController.resumeManager?.asyncCollection?.let { asyncCollection ->
                        return asyncCollection
                    } ?: throw UserNotAuthenticatedException()
                }
                PurchasesManager.COLLECTION_ID -> {
                    UserController.purchasesManager?.asyncCollection?.let { asyncCollection ->
                        return asyncCollection
                    } ?: throw UserNotAuthenticatedException()
                }
                MyListManager.COLLECTION_ID -> {
                    UserController.myListManager?.asyncCollection?.let { asyncCollection ->
                        return asyncCollection
                    } ?: throw UserNotAuthenticatedException()
                }
            }

            return if (forceUpdate) {
                getRemote()
            } else {
                // Only an error from the cached read switches to the remote fetch; a successful
                // cached read is emitted as it is.
                getCached().onErrorResumeNext(getRemote())
            }
        }

        /**
         * Does not redirect system collection ids as get(forceUpdate) does; COMBINED uses the
         * lambda form, so getRemote is built only after the cache read fails.
         */
        fun get(fetchStrategy: FetchPriorityStrategy): Single<Collection?> {
            return when (fetchStrategy) {
                FetchPriorityStrategy.LOCAL -> getCached()
                FetchPriorityStrategy.REMOTE -> getRemote()
                FetchPriorityStrategy.COMBINED -> getCached().onErrorResumeNext { getRemote() }
            }
        }

        fun save(collection: Collection): Single<Collection> {
            // Emits the collection as returned by storage.
            return collectionStorage.save(collection)
        }

        fun contains(item: Item): Single<Boolean> {
            // Answered from local storage only.
            return collectionStorage.collectionContains(item)
        }

        fun getAnalyticsTitle(): String {
            // Synchronous, read from collection storage.
            return collectionStorage.getAnalyticsTitle()
        }

        private fun getAsyncRemoteClient(): Single<CollectionRemoteApiClient> {
            // A memoised client is reused without another lookup; otherwise the collection is
            // resolved through get(), which may throw for a system id with no signed-in user, and
            // the remote client built from it is memoised for later pages.
            cachedCollectionRemoteApiClient?.let {
                return Single.just(it)
            }

            return get().map {
                val remoteApiClient = siteApiClient.remoteApiClient.collectionApi(collection = it)
                cachedCollectionRemoteApiClient = remoteApiClient
                return@map remoteApiClient
            }
        }

        /**
         * On the first page, cached items are merged with the remote ones unless [forceUpdate] is set.
         */
        fun items(page: Int = 1, pageSize: Int? = null, forceUpdate: Boolean = false, sortBy: String? = null): Flowable<CollectionItemsPage> {
            // Remote page, then saved into collection storage (emitting what saveItems returns),
            // then play states refreshed; any error along the way becomes an empty page with
            // Pagination.empty, so this path never errors downstream.
            val asyncItems =
                getAsyncRemoteClient()
                    // API fetch
                    .flatMap { collectionApiClient ->
                        return@flatMap collectionApiClient.items(page = page, pageSize = pageSize, sortBy = sortBy)
                    }

                    // Saving fetched items in local database
                    .flatMap { itemsPage ->
                        return@flatMap collectionStorage.saveItems(
                            collectionItemsPage = itemsPage,
                            page = page
                        )
                    }
                    // Items will be fetched after saving; fetching playState for these items and returning to the user
                    .let { PlayStateController.updatePlayStatesCollectionItemsPage(remoteApiCall = it) }
                    .onErrorReturn { CollectionItemsPage(items = listOf(), pagination = Pagination.empty) }

            // Page 1 without forceUpdate merges the cached page with the remote page, so
            // subscribers usually get two emissions, in the order the two sources finish; a failed
            // cache read is replaced by asyncItems.
            return if (page == 1 && !forceUpdate) {
                collectionStorage.items()
                    .map {
                        // Cached pages get synthetic pagination with the first two values set to
                        // the item count and the rest null, e.g. 12 cached items give
                        // Pagination(12, 12, null, null, null).
                        CollectionItemsPage(
                            items = it,
                            pagination = Pagination(it.size, it.size, null, null, null)
                        )
                    }
                    // In the case items fetching from local storage fails, keep execution and fetch items from server
                    .onErrorResumeNext { asyncItems }
                    .mergeWith(asyncItems)
            } else {
                // Later pages and forced updates use only the remote path, as a single emission.
                asyncItems.toFlowable()
            }.subscribeOn(Schedulers.io())
        }

        fun resume(): Single<ItemListPage<Video>> {
            // Without a stored userId this emits an empty ItemListPage and sends no request;
            // otherwise it resolves the remote collection client and asks for resume data for that
            // user on IO.
            val userId = VHXApplication.preferences.userId
            return userId?.let {
                getAsyncRemoteClient()
                .flatMap { collectionApiClient -> collectionApiClient.resume(userId = userId) }
                .subscribeOn(Schedulers.io())
            } ?: Single.just(ItemListPage())
        }
    }

    ////////////////////////////////
    /////    VideoApiClient
    ////////////////////////////////

    /**
     * Builds a helper object for Video requests.
     *
     * @param videoId               The video to use in the requests.
     * @param siteApiClient         The [SiteApiClient] that owns this object.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    class VideoApiClient {

        val videoId: Long
        private val siteApiClient: SiteApiClient
        /**
         * Built from the id or from the Video object, depending on which constructor ran; play
         * state and title reads go through it.
         */
        val videoStorage: VideoStorage

        constructor(videoId: Long, siteApiClient: SiteApiClient) {
            this.videoId = videoId
            this.siteApiClient = siteApiClient
            videoStorage = siteApiClient.siteStorage.video(videoId = videoId)
        }

        constructor(video: Video, siteApiClient: SiteApiClient) {
            videoId = video.id
            this.siteApiClient = siteApiClient
            videoStorage = siteApiClient.siteStorage.video(video)
        }

        //////////////////////////////////
        ///////    VIDEO
        //////////////////////////////////

        // Fetches the video, refreshes its play state for the current user and saves it locally.
        private fun fetchRemoteAndSave(): Single<Video> =
            siteApiClient.remoteApiClient.video(videoId = videoId)
                .flatMap { video ->
                    UserController.withUserApiClient {
                        // When withUserApiClient yields null, the video is passed on without a
                        // play state refresh; otherwise the refreshed states are discarded and the
                        // same video is passed on once the refresh succeeds.
                        playStateApi
                            .updatePlayStateFor(listOf(video.id))
                            .map { video }
                    } ?: Single.just(video)
                }
                .flatMap { video -> videoStorage.saveAsync(video) }

        /**
         * LOCAL reads storage once; REMOTE fetches and saves; COMBINED emits the stored video, or
         * the remote one if that read fails, then always appends a fresh remote fetch, so a cache
         * hit yields two emissions. Single.defer builds the second fetch only when it is
         * subscribed.
         */
        fun get(fetchStrategy: FetchPriorityStrategy): Flowable<Video> = when (fetchStrategy) {
            FetchPriorityStrategy.LOCAL -> siteApiClient.siteStorage.video(videoId = videoId).get().toFlowable()
            FetchPriorityStrategy.REMOTE -> fetchRemoteAndSave()
                    .flatMap(videoStorage::saveAsync)
                    .toFlowable()
            FetchPriorityStrategy.COMBINED -> siteApiClient.siteStorage.video(videoId = videoId).get()
                    .onErrorResumeNext { fetchRemoteAndSave() }
                    .concatWith(Single.defer { fetchRemoteAndSave() })
        }

        @Deprecated(message = "Use get(fetchStrategy: FetchPriorityStrategy) instead")
        fun get(forceUpdate: Boolean=false): Single<Video> {
            return if (forceUpdate) {
                get(fetchStrategy = FetchPriorityStrategy.REMOTE).firstOrError()
            } else {
                get(fetchStrategy = FetchPriorityStrategy.LOCAL)
                    .onErrorResumeNext(get(fetchStrategy = FetchPriorityStrategy.REMOTE))
                    .firstOrError()
            }.subscribeOn(Schedulers.io())
        }

        fun getTitle(): String {
            // Synchronous read from video storage.
            return videoStorage.getTitle()
        }

        fun downloadStream(): Single<OttStream> {
            // fromCallable builds the DownloadStreamProvider only on subscription and turns a
            // thrown exception into an error; no scheduler is set, so it runs on the subscriber's
            // thread.
            return Single.fromCallable {
                DownloadStreamProvider(videoId).stream
            }
        }

        fun apiTextTracks(): Single<List<ApiTextTrack>> {
            // Remote tracks are wrapped together with this videoId; any remote error falls back to
            // the tracks stored for offline use under the same id.
            return OttClient.getInstance().textTracksFor(videoId)
                .map { tracks ->
                    tracks.map { apiTextTrack -> ApiTextTrack(apiTextTrack = apiTextTrack, videoId = videoId) }
                }
                .onErrorResumeNext { offlineContentApi.getApiTextTracks(videoId) }
                .subscribeOn(Schedulers.io())
        }

        //////////////////////////////////
        ///////    PLAYSTATE
        //////////////////////////////////

        fun playState(): Single<PlayState> {
            // The local play state comes first; if that read errors and a userId is stored, a new
            // UserApiClient outside the site's user cache fetches, merges and saves remote states
            // and the first one is emitted. With no userId the original error is rethrown.
            return videoStorage.playState()
                .onErrorResumeNext { throwable ->
                    val userId = VHXApplication.preferences.userId
                    userId?.let {
                        UserApiClient(it, siteApiClient).playStateApi
                                .updatePlayStateFor(videoIds = listOf(videoStorage.videoId))
                                .map { it.firstOrNull() }
                    } ?: throw throwable
                }
                .subscribeOn(Schedulers.io())
        }

        fun upNextVideos(upNextContext: UpNextContext? = null, page: Int = 1): Single<UpNextPageItemsPage> {
            // Passed straight to the remote client; upNextContext and page go through unchanged.
            return siteApiClient.remoteApiClient.upNextVideos(videoId = videoId, upNextContext = upNextContext, page = page)
        }

        /**
         * Keeps the play state locally and, with a user signed in, sends it to the API too.
         */
        fun updatePlayState(timecodeInSecs: Long, durationInSecs: Long? = null): Completable {
            // The local update is always returned or chained; when no userId is stored or the user
            // is not logged in, only it is returned. Otherwise the remote update runs after it
            // completes, so a local failure skips the remote call.
            val local = videoStorage.updatePlayState(
                timecodeInSecs = timecodeInSecs,
                durationInSecs = durationInSecs)
            val userId = VHXApplication.preferences.userId?.takeIf { VHXApplication.preferences.isLoggedIn } ?: return local
            return local.andThen(
                siteApiClient.user(userId).remoteApiClient.updatePlayState(videoId, timecodeInSecs, durationInSecs)
                    .subscribeOn(Schedulers.io())
            )
        }

        /**
         * Built on COMBINED, so it usually emits the ids of the cached video and then of the
         * remote one; null productIds becomes an empty list.
         */
        fun productIds(): Flowable<List<Long>> =
            get(FetchPriorityStrategy.COMBINED)
                .map { it.productIds ?: emptyList() }
    }
    ////////////////////////////////
    /////    SeriesInfoApiClient
    ////////////////////////////////

    @Suppress("MemberVisibilityCanBePrivate")
    class SeriesInfoApiClient(val siteApiClient: SiteApiClient) {

        /**
         * Stores LocalResumeInfo records; save and get go straight to local storage with no remote
         * side.
         */
        private val seriesInfoStorage: LocalResumeInfoStorage = siteApiClient.siteStorage.localResumeInfo()

        fun save(localResumeInfo: LocalResumeInfo): Completable {
            return seriesInfoStorage.save(localResumeInfo)
        }

        fun get(seriesInfoId: Long): Single<LocalResumeInfo?> {
            return seriesInfoStorage.get(seriesInfoId)
        }
    }

    ////////////////////////////////
    /////    LiveEventApiClient
    ////////////////////////////////

    class LiveEventApiClient(
        private val liveEventId: Long,
        private val siteApiClient: SiteApiClient
    ) {

        /**
         * Site-wide live event storage, not scoped to one event, so each read passes liveEventId.
         */
        val liveEventStorage: LiveEventStorage = siteApiClient.siteStorage.liveEvent()

        /**
         * Same strategy mapping as VideoApiClient.get: COMBINED emits the stored event or the
         * remote fallback, then appends a deferred fresh fetch.
         */
        fun get(fetchStrategy: FetchPriorityStrategy): Flowable<LiveEvent> {
            return when (fetchStrategy) {
                FetchPriorityStrategy.LOCAL -> siteApiClient.siteStorage.liveEvent().get(liveEventId).toFlowable()
                FetchPriorityStrategy.REMOTE -> fetchRemoteAndSave()
                    .flatMap(liveEventStorage::saveAsync)
                    .toFlowable()
                FetchPriorityStrategy.COMBINED -> siteApiClient.siteStorage.liveEvent().get(liveEventId)
                    .onErrorResumeNext { fetchRemoteAndSave() }
                    .concatWith(Single.defer { fetchRemoteAndSave() })
            }
        }

        /**
         * Emits the event as returned by saveAsync, so a storage error fails the fetch.
         */
        private fun fetchRemoteAndSave(): Single<LiveEvent> = siteApiClient.remoteApiClient.liveEventApi(liveEventId = liveEventId).get()
            .flatMap { liveEvent ->
                liveEventStorage.saveAsync(liveEvent = liveEvent)
            }

        fun pastVideos(page: Int = 1, pageSize: Int? = null): Single<VideosPage> {
            // Past videos come straight from remote; nothing is stored.
            return siteApiClient.remoteApiClient.liveEventApi(liveEventId = liveEventId).pastVideos(page = page, pageSize = pageSize)
        }

        fun pastVideos(page: Int = 1, sortBy: String? = null, pageSize: Int? = null): Single<VideosPage> {
            // Same as the overload above, adding sortBy.
            return siteApiClient.remoteApiClient.liveEventApi(liveEventId = liveEventId).pastVideos(page = page, sortBy = sortBy, pageSize = pageSize)
        }

        fun getStatus(): Single<LatestVideoLiveStatus> {
            // Status is always read from remote and never cached.
            return siteApiClient.remoteApiClient.liveEventApi(liveEventId = liveEventId).status()
        }
    }

    ////////////////////////////////
    /////    ProductApiClient
    ////////////////////////////////

    class ProductApiClient(val productId: Long, siteApiClient: SiteApiClient) {

        /**
         * Derived from the site's remote client, while ProductStorage is keyed only by productId
         * and not by site.
         */
        private val productRemoteAPIClient = siteApiClient.remoteApiClient.withProduct(productId = productId)

        private val productStorage = ProductStorage(productId = productId)

        /**
         * Defaults to COMBINED. LOCAL reads storage; REMOTE fetches without saving and falls back
         * to storage on error; COMBINED reads storage and fetches and saves only when that read
         * fails.
         */
        fun get(fetchStrategy: FetchPriorityStrategy = FetchPriorityStrategy.COMBINED): Single<OTTProduct?> {
            return when (fetchStrategy) {
                FetchPriorityStrategy.LOCAL -> productStorage.get()
                FetchPriorityStrategy.REMOTE -> productRemoteAPIClient.get()
                    .onErrorResumeNext { productStorage.get() }
                FetchPriorityStrategy.COMBINED -> productStorage.get()
                    .onErrorResumeNext { fetchRemoteAndSave() }
            }
        }

        /**
         * Emits the remote product only after it has been saved.
         */
        private fun fetchRemoteAndSave(): Single<OTTProduct> {
            return productRemoteAPIClient.get()
                .flatMap { product ->
                    productStorage.save(product).toSingle { product }
                }
        }

        fun items(page: Int = 1, pageSize: Int? = null, forceUpdate: Boolean = false): Flowable<CollectionItemsPage> {
            // Remote page, saved into product storage before being passed on, then play states
            // refreshed; unlike the collection version there is no onErrorReturn, so remote errors
            // reach subscribers.
            val asyncItems =
                // API fetch
                productRemoteAPIClient.items(page = page, pageSize = pageSize)
                // Fetched items are saved on local DB
                .flatMap { itemsPage -> productStorage.saveItems(itemsPage.items, page).andThen(Single.just(itemsPage)) }
                // Items will be fetched after saving; fetching playState for these items and returning to the user
                .let { PlayStateController.updatePlayStatesCollectionItemsPage(remoteApiCall = it) }

            // An empty cache is turned into an error so that the remote page is used alone; e.g. 0
            // cached items switch to asyncItems, while 8 cached items emit a page of 8 and the
            // remote page then merges in.
            return if (page == 1 && !forceUpdate) {
                productStorage.items()
                    .map { items ->
                        if (items.isEmpty()) {
                            throw Exception("No items on cache for this product")
                        } else {
                            items
                        }
                    }
                    .map { items ->
                        CollectionItemsPage(
                            items = items,
                            pagination = Pagination(items.size, items.size, null, null, null)
                        )
                    }
                    // In the case items fetching from local storage fails, keep execution and fetch items from server
                    .onErrorResumeNext { asyncItems }
                    .mergeWith(asyncItems)
            } else {
                asyncItems.toFlowable()
            }.subscribeOn(Schedulers.io())
        }
    }

    ////////////////////////////////
    /////    ExtrasApiClient
    ////////////////////////////////

    class ExtrasApiClient(
        private val extraFileId: Long,
        private val siteApiClient: SiteApiClient) {

        /**
         * Remote only; extras have no local storage.
         */
        private val extrasRemoteApiClient = ExtrasRemoteApiClient(extraFileId = extraFileId, remoteApiClient = siteApiClient.remoteApiClient)

        fun get(): Single<ExtraFile> {
            return extrasRemoteApiClient.get()
        }
    }

    ////////////////////////////////
    /////    ItemCommentsApiClient
    ////////////////////////////////

    class ItemCommentsApiClient(private val item: OttVideo) {
        /**
         * Computed once when the client is built; CommentApiClient.replies sends it with each
         * replies request.
         */
        val url = getUrlForComments(item)

        fun comments(page: Int = 1): Single<ItemListPage<Comment>> {
            // Lists comments by the video id through the shared REST service; nothing is stored
            // locally.
            return RestClient.getApiServices().listCommentsForVideo(
                    id = item.id,
                    page = page)
        }

        fun comment(comment: Comment): CommentApiClient {
            // New client per call, holding this client for the video id and the comments url.
            return CommentApiClient(
                    itemCommentsApiClient = this,
                    comment = comment)
        }

        fun post(content: String): Single<Comment> {
            // A top-level comment uses the video id as parentId and sets no parent comment URL.
            return RestClient.getApiServices().postComment(
                    comment = NewComment(
                            message = content,
                            parentId = item.id))
        }

        class CommentApiClient(private val itemCommentsApiClient: ItemCommentsApiClient, private val comment: Comment) {

            fun replies(page: Int = 1): Single<ItemListPage<Comment>> {
                // The response is reshaped into an ItemListPage: totalCount is the size of the
                // returned replies list and numberOfPages takes numberOfReplies as the response
                // gives it.
                return RestClient.getApiServices().listRepliesForComment(
                        commentId = comment.id,
                        url = itemCommentsApiClient.url,
                        page = page).map { repliesPage ->
                    ItemListPage(
                            totalCount = repliesPage.replies.size,
                            numberOfPages = repliesPage.numberOfReplies,
                            items = repliesPage.replies)
                }
            }

            fun post(content: String): Single<Comment> {
                // A reply keeps the video id as parentId and adds the parent comment's self link,
                // passed through getValueOrEmpty.
                return RestClient.getApiServices().postComment(
                        comment = NewComment(
                                message = content,
                                parentId = itemCommentsApiClient.item.id,
                                parentCommentUrl = getValueOrEmpty(comment.links.self.href)))
            }

            fun report(): Completable {
                // Remote only, addressed by comment id.
                return RestClient.getApiServices().reportComment(commentId = comment.id)
            }

            fun delete(): Completable {
                // Remote only, addressed by comment id; nothing local is updated.
                return RestClient.getApiServices().deleteComment(commentId = comment.id)
            }
        }
    }

    ////////////////////////////////
    /////    SearchApiClient
    ////////////////////////////////

    class SearchApiClient(private val siteApiClient: SiteApiClient) {

        fun filters(): Single<SearchFiltersResponse> {
            // Passed straight to the remote client.
            return siteApiClient.remoteApiClient.searchFilters()
        }

        fun filterOptions(filter: SearchFilter, page: Int): Single<SearchFilterOptionsResponse> {
            // Paged filter options for one filter, passed straight to the remote client.
            return siteApiClient.remoteApiClient.searchFilterOptions(filter, page)
        }

        fun videos(query: String, selectedFilters: Map<SearchFilter, Set<SearchFilterOption>>? = null, page: Int = 1, pageSize: Int? = null): Single<ResultsPage> {
            // Query search refreshes play states through updateResultsPlayStates, while the
            // metadata overload below uses updatePlayStatesResultsPage.
            return siteApiClient.remoteApiClient.searchForVideos(query = query, selectedFilters = selectedFilters, page = page, pageSize = pageSize)
                    .let { PlayStateController.updateResultsPlayStates(remoteApiCall = it) }
        }

        fun videos(searchableMetadata: SearchableMetadata, selectedFilters: Map<SearchFilter, Set<SearchFilterOption>>? = null, page: Int = 1, pageSize: Int? = null): Single<ResultsPage> {
            // Searches by metadata instead of a text query; play states go through
            // updatePlayStatesResultsPage.
            return siteApiClient.remoteApiClient.searchForVideos(metadata = searchableMetadata, selectedFilters = selectedFilters, page = page, pageSize = pageSize)
                    .let { PlayStateController.updatePlayStatesResultsPage(remoteApiCall = it) }
        }

        fun collections(query: String, selectedFilters: Map<SearchFilter, Set<SearchFilterOption>>? = null, page: Int = 1, pageSize: Int? = null): Single<ResultsPage> {
            // Collection search also passes through updateResultsPlayStates, the same helper as
            // the query video search.
            return siteApiClient.remoteApiClient.searchForCollections(query = query, selectedFilters = selectedFilters, page = page, pageSize = pageSize)
                    .let { PlayStateController.updateResultsPlayStates(remoteApiCall = it) }
        }
    }

    ////////////////////////////////
    /////    OfflineContentApi
    ////////////////////////////////

    object OfflineContentApi {

        /**
         * Every member forwards to localStorage.offlineContent; Single, Flowable, Flow and
         * LiveData results are observed, plain functions run on the calling thread and suspend
         * ones need a coroutine.
         */
        fun getAllVideos(): Single<List<OfflineVideo>> {
            return localStorage.offlineContent.getAll()
        }

        fun getAllAsLiveData(): LiveData<List<OfflineVideo>> {
            // LiveData for views and Flow below for coroutines, both over the same offline
            // entries.
            return localStorage.offlineContent.allAsLiveData()
        }

        fun getAllAsFlow(): Flow<List<OfflineVideo>> {
            return localStorage.offlineContent.allAsFlow()
        }

        fun getAsFlowable(videoId: Long): Flowable<OfflineVideo> {
            // Emits the offline entry for videoId as storage reports it.
            return localStorage.offlineContent.getAsFlowable(videoId)
        }

        fun firstWaitingConnectionDownload(): Single<OfflineVideo> {
            // First entry in storage that is waiting for a connection, as storage chooses it.
            return localStorage.offlineContent.firstWaitingConnectionDownload()
        }

        fun firstQueuedDownload(): Single<OfflineVideo> {
            // First queued entry, as storage chooses it.
            return localStorage.offlineContent.firstQueuedDownload()
        }

        fun countRunningDownloads(): Int {
            // Returns an Int directly, so the count is computed on the calling thread.
            return localStorage.offlineContent.countRunningDownloads()
        }

        fun get(offlineVideoId: Long): Single<OfflineVideo> {
            return localStorage.offlineContent.get(offlineVideoId)
        }

        fun has(offlineVideoId: Long): Single<Boolean> {
            return localStorage.offlineContent.has(offlineVideoId)
        }

        fun hasCompleted(offlineVideoId: Long): Single<Boolean> {
            // The download tracker knows the state of downloads it handles; otherwise the local storage is asked
            val download = DownloadUtil.getInstance().downloadTracker.getDownload(offlineVideoId.toString())
            // A tracker entry decides the answer even if storage holds another status; the key is
            // the id as a string, so 42 looks up "42".
            return if (download != null) {
                Single.just(download.completed)
            } else {
                localStorage.offlineContent.hasCompleted(offlineVideoId)
            }
        }

        fun getApiTextTracks(offlineVideoId: Long): Single<List<ApiTextTrack>> {
            // Text tracks saved for this offline video; also the fallback of
            // VideoApiClient.apiTextTracks.
            return localStorage.offlineContent.getApiTextTracks(offlineVideoId)
        }

        fun getQueuedApiTextTracks(): Single<List<ApiTextTrack>> {
            return localStorage.offlineContent.getQueuedTextTracks()
        }

        fun deleteAll() {
            // Runs on the calling thread, unlike clearOfflineContent, which moves the same call
            // onto the IO dispatcher.
            localStorage.offlineContent.deleteAll()
        }

        fun save(offlineVideo: OfflineVideo) {
            // Logs id and legacyStatus before the write, which runs on the calling thread.
            infoLog("[DATABASE] - SAVING OfflineVideo - id:${offlineVideo.id}; status:${offlineVideo.legacyStatus}")
            localStorage.offlineContent.save(offlineVideo)
        }

        fun update(offlineVideo: OfflineVideo) {
            infoLog("[DATABASE] - UPDATING OfflineVideo - id:${offlineVideo.id}; status:${offlineVideo.legacyStatus}")
            // Same logging as save; the update runs on the calling thread.
            localStorage.offlineContent.update(offlineVideo)
        }

        fun save(apiTextTrack: ApiTextTrack) {
            // Stores one text track on the calling thread.
            localStorage.offlineContent.save(apiTextTrack)
        }

        fun delete(offlineVideo: OfflineVideo) {
            infoLog("[DATABASE] - DELETING OfflineVideo - id:${offlineVideo.id}; status:${offlineVideo.legacyStatus}")
            // Logs and deletes using the full object.
            localStorage.offlineContent.delete(offlineVideo)
        }

        suspend fun delete(offlineVideoId: Long) {
            // Suspending variant that deletes by id only.
            infoLog("[DATABASE] - DELETING OfflineVideo - id:$offlineVideoId;")
            localStorage.offlineContent.delete(offlineVideoId)
        }

        fun updateLicense(offlineVideoId: Long, licenseUrl: String?, expirationDate: Long = 0L, offlineLicenseId: ByteArray? = null) {
            // expirationDate defaults to 0 and offlineLicenseId to null when the caller has no
            // license data; the values are stored as given.
            localStorage.offlineContent.updateLicense(offlineVideoId, licenseUrl, expirationDate, offlineLicenseId)
        }

        fun updateDownloadPath(id: Long, path: String) {
            // Records the download path for the entry with this id.
            localStorage.offlineContent.updateDownloadPath(id, path)
        }

        suspend fun completedLegacyDownloads(): List<OfflineVideo> {
            // Completed entries as recorded in storage, as opposed to hasCompleted, which checks
            // the download tracker first.
            return localStorage.offlineContent.completedDownloads()
        }

        fun notCompletedDownloads(): Single<List<OfflineVideo>> {
            // Entries whose download has not completed, read from storage.
            return localStorage.offlineContent.notCompletedDownloads()
        }

        suspend fun getNextDownloadOrder(): Int {
            // Next value for the download order, as computed by storage.
            return localStorage.offlineContent.getNextDownloadOrder()
        }

        fun countOfflineVideos(): Single<Int> {
            // Total number of offline entries in storage.
            return localStorage.offlineContent.countOfflineVideos()
        }
    }
}
