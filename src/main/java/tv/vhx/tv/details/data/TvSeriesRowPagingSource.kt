/*
 * Pages a series' seasons into card rows. Unlike the browse-header source, it fetches each
 * season's first page of episodes inside load, one season after another, before the page returns.
 * A failure of any of these fetches fails the whole page. Items that are not collections are
 * skipped.
 */
package tv.vhx.tv.details.data

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.Row
import androidx.paging.PagingSource
import androidx.paging.PagingState
import tv.vhx.api.models.collection.Collection
import tv.vhx.ui.item.ContextParent

/**
 * A series' seasons, one row of episodes per season, a page of seasons at a time.
 */
class TvSeriesRowPagingSource(private val series: Collection) : PagingSource<Int, Row>() {

    override fun getRefreshKey(state: PagingState<Int, Row>): Int? = null

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Row> = try {
        val page = params.key ?: 1
        val seasonsPage = collectionItemsPage(series.id, page)
        val seriesParent = ContextParent.from(series)
        LoadResult.Page(
            data = seasonsPage.items.filterIsInstance<Collection>().map { season ->
                val episodes = collectionItemsPage(season.id, 1).items
                // The row is headed by the season's id and title, and each card's parent is the
                // season nested under the series.
                cardRow(HeaderItem(season.id, season.title), episodes, ContextParent.from(season, seriesParent))
            },
            prevKey = null,
            nextKey = seasonsPage.pagination.next?.takeIf { seasonsPage.items.isNotEmpty() }
        )
    } catch (e: Exception) {
        LoadResult.Error(e)
    }
}
