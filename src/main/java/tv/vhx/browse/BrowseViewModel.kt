/*
 * Turns the site's paged categories into the paged rows of the Browse tab. One Pager gets each new
 * BrowseRowsPagingSource from an invalidating factory. Each load fetches one page of categories.
 * On page 1 the first category becomes the featured row, followed by the user list rows; every
 * other category becomes a category row. The featured items source and the category items sources
 * stay cached in the view model between loads. refresh clears both caches and then invalidates, so
 * the next source builds them again.
 */
package tv.vhx.browse

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.InvalidatingPagingSourceFactory
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.paging.cachedIn
import io.reactivex.Single
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.rx2.await
import tv.vhx.R
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.response.CollectionItemsPage
import tv.vhx.controllers.UserController
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.lists.mylist.MyListManager
import tv.vhx.ui.item.ItemContext
import tv.vhx.watching.ResumeManager

/**
 * The rows of the Browse tab, paged with the site's categories: the first category as the featured
 * carousel, then the signed-in user's continue watching and My List rows when they hold anything,
 * then one row per other category. Items sources are kept per collection until [refresh].
 */
class BrowseViewModel : ViewModel() {

    /**
     * Read once when the view model is built; it fetches the category pages and the featured row's
     * items.
     */
    val siteApiClient: VimeoOTTApiClient.SiteApiClient = BrandInteractor.siteApiClient

    /**
     * Keyed by collection id. It is emptied only by refresh.
     */
    val categoryItemsSourceMap: MutableMap<Long, CollectionItemsSource<BrowseRowItem>> = mutableMapOf()

    /**
     * Reused by featuredRow while its collection id matches, so reloading page 1 keeps the
     * featured items already loaded.
     */
    private var featuredItemsSource: FeaturedRowItemsSource? = null

    /**
     * refresh invalidates the current paging source through this factory, and the Pager then asks
     * it for a fresh one.
     */
    private val rowsSourceFactory = InvalidatingPagingSourceFactory { BrowseRowsPagingSource() }

    /** Each refresh starts a new generation, which the featured row re-emits its items on. */
    val updatedFeaturedBrowseRows: Pager<Int, BrowseRow> = Pager(
        config = PagingConfig(pageSize = VimeoOTTApiClient.settings.categoriesPageSize, enablePlaceholders = false),
        pagingSourceFactory = rowsSourceFactory
    )

    /**
     * cachedIn keeps the loaded pages for every collector until the view model is cleared.
     */
    val browseRows: Flow<PagingData<BrowseRow>> = updatedFeaturedBrowseRows.flow.cachedIn(viewModelScope)

    /** Loads every row again, items included. */
    fun refresh() {
        // The caches are cleared before invalidating, so the source created after invalidation
        // builds new items sources.
        categoryItemsSourceMap.clear()
        featuredItemsSource = null
        rowsSourceFactory.invalidate()
    }

    private fun featuredRow(collection: Collection): BrowseRow.FeaturedRow {
        // FEATURED_ITEMS_LIMIT is passed as the page size for the collection's items. Fallback
        // items here request player focus.
        val itemsSource = featuredItemsSource?.takeIf { it.collection.id == collection.id } ?: FeaturedRowItemsSource(
            browseViewModel = this,
            collection = collection,
            siteApiClient = siteApiClient,
            limit = FEATURED_ITEMS_LIMIT,
            scope = viewModelScope,
            rowItemFactory = { BrowseRowItem.RowItem(it) },
            extraRowItemFactory = { BrowseRowItem.ExtraRowItem(it) },
            seeMoreFactory = { BrowseRowItem.SeeMoreRowItem(it) },
            fallbackFactory = { BrowseRowItem.CollectionFallbackItem(collection = it, requestFocusForPlayer = true) }
        ).also { featuredItemsSource = it }
        return BrowseRow.FeaturedRow(collection, itemsSource)
    }

    /**
     * The continue watching row comes before the My List row. listOfNotNull drops whichever one is
     * null.
     */
    private suspend fun userListRows(): List<BrowseRow> = listOfNotNull(
        userListRow(ResumeManager.COLLECTION_ID, R.string.browse_continue_watching_title_text) { resumeApi.items(1, USER_ROW_ITEMS_LIMIT) },
        userListRow(MyListManager.COLLECTION_ID, R.string.browse_my_list_title_text) { myListApi.items(1, USER_ROW_ITEMS_LIMIT) }
    )

    /** Null when nobody is signed in, the list is empty or cannot be loaded. */
    private suspend fun userListRow(
        collectionId: Long,
        titleRes: Int,
        items: VimeoOTTApiClient.UserApiClient.() -> Single<CollectionItemsPage>
    ): BrowseRow.UserListRow? {
        // runCatching turns any exception from userList into null, the same as a null result.
        val (collection, listItems) = runCatching { UserController.userList(collectionId, titleRes, items) }.getOrNull() ?: return null
        return BrowseRow.UserListRow(collection, listItems.map { BrowseRowItem.RowItem(ItemContext(it)) })
    }

    private inner class BrowseRowsPagingSource : PagingSource<Int, BrowseRow>() {

        /**
         * With no refresh key, every reload starts again at page 1.
         */
        override fun getRefreshKey(state: PagingState<Int, BrowseRow>): Int? = null

        override suspend fun load(params: LoadParams<Int>): LoadResult<Int, BrowseRow> = try {
            // The first load has no key and asks for page 1.
            val page = params.key ?: 1
            val categoriesPage = siteApiClient.categories(page).await()
            val rows = mutableListOf<BrowseRow>()
            // Page 1 with categories [A, B, C] gives Featured(A), continue watching and My List
            // (when present), then Category(B) and Category(C).
            categoriesPage.items.forEachIndexed { index, collection ->
                if (page == 1 && index == 0) {
                    rows += featuredRow(collection)
                    rows += userListRows()
                } else {
                    rows += categoryRow(collection)
                }
            }
            // A site with no categories still shows the user list rows.
            if (page == 1 && categoriesPage.items.isEmpty()) rows += userListRows()
            // A page with no items ends paging even when pagination names a next page. Paging only
            // moves forward.
            LoadResult.Page(rows, prevKey = null, nextKey = categoriesPage.pagination.next?.takeIf { categoriesPage.items.isNotEmpty() })
        } catch (e: Exception) {
            // userListRows swallows its own failures, so the errors that arrive here come mainly
            // from the categories call or row building.
            LoadResult.Error(e)
        }
    }

    /**
     * FEATURED_ITEMS_LIMIT is the page size for the featured row's items. USER_ROW_ITEMS_LIMIT is
     * the page size of page 1 of each user list.
     */
    private companion object {
        const val FEATURED_ITEMS_LIMIT = 10
        const val USER_ROW_ITEMS_LIMIT = 10
    }
}
