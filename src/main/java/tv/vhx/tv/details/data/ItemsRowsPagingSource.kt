package tv.vhx.tv.details.data

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.rx2.await
import tv.vhx.api.response.ItemsPage
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.adapter.ItemsRowAdapter
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.ui.item.ContextParent

/**
 * One row of cards per page that [loadPage] gives (pages numbered from 1); the first row has
 * [header]. A page with no items gives no row and ends the paging.
 */
abstract class ItemsRowsPagingSource(private val header: HeaderItem?, private val parent: ContextParent?) : PagingSource<Int, Row>() {

    /**
     * This runs in the paging coroutine. A thrown exception becomes a load error.
     */
    protected abstract suspend fun loadPage(page: Int): ItemsPage<out Item>

    /**
     * Null makes a refresh start over at page 1.
     */
    override fun getRefreshKey(state: PagingState<Int, Row>): Int? = null

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Row> = try {
        // Keys are page numbers. The first load has no key and starts at 1.
        val page = params.key ?: 1
        val itemsPage = loadPage(page)
        // Only page 1's row gets the header. An empty page gives no row and, with a null nextKey,
        // ends paging.
        LoadResult.Page(
            data = listOfNotNull(itemsPage.items.takeIf { it.isNotEmpty() }?.let { cardRow(header.takeIf { page == 1 }, it, parent) }),
            prevKey = null,
            nextKey = itemsPage.pagination.next?.takeIf { itemsPage.items.isNotEmpty() }
        )
    } catch (e: Exception) {
        LoadResult.Error(e)
    }
}

/**
 * Each card's item index counts from 0 within this row, under the given parent.
 */
internal fun cardRow(header: HeaderItem?, items: List<Item>, parent: ContextParent?, presenter: Presenter = CardPresenter.getInstance()): ListRow =
    ListRow(header, ItemsRowAdapter(presenter).apply { addItems(items, parent) })

/** A page of the collection's items as the API has them now. */
internal suspend fun collectionItemsPage(collectionId: Long, page: Int): ItemsPage<out Item> =
    BrandInteractor.siteApiClient.collection(collectionId).items(page = page, forceUpdate = true).lastOrError().await()
