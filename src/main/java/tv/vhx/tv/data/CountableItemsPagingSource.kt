package tv.vhx.tv.data

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.rx2.await
import tv.vhx.api.response.ItemsPage
import tv.vhx.controllers.UserNotAuthenticatedException

/**
 * Pages of items, numbered from 1, with the total the API reports for them in [count]
 * (-1 until the first page arrives).
 */
class CountableItemsPagingSource(
    private val loadPage: (page: Int, pageSize: Int?) -> Single<out ItemsPage<out Item>>
) : PagingSource<Int, Item>() {

    /**
     * -1 means the total is not known yet, unlike 0, which means the API reported none.
     */
    private val _count = MutableStateFlow(-1)
    val count: StateFlow<Int> get() = _count

    /**
     * Null makes a refresh start over at page 1.
     */
    override fun getRefreshKey(state: PagingState<Int, Item>): Int? = null

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Item> = try {
        val page = params.key ?: 1
        // A list paged with no page size takes the API's own.
        val itemsPage = loadPage(page, params.loadSize.takeIf { it > 0 }).await()
        // Each page overwrites the total with the latest value the API reports.
        _count.value = itemsPage.pagination.total
        // An empty page ends paging even when the API names a next page.
        LoadResult.Page(
            data = itemsPage.items,
            prevKey = null,
            nextKey = itemsPage.pagination.next?.takeIf { itemsPage.items.isNotEmpty() }
        )
    } catch (e: UserNotAuthenticatedException) {
        // Signed out, the user's own lists (purchases) hold nothing
        LoadResult.Page(data = emptyList(), prevKey = null, nextKey = null)
    } catch (e: Exception) {
        // Other failures reach the list as a load error, which paging can retry.
        LoadResult.Error(e)
    }

    companion object {
        /** A source with no items. */
        val empty: CountableItemsPagingSource
            get() = CountableItemsPagingSource { _, _ -> Single.just(ItemsPage<Item>()) }
    }
}
