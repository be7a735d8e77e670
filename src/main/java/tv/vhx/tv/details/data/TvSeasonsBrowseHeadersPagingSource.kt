/*
 * Pages a series' seasons into SeasonsBrowseHeaderRow rows. load returns the header rows at once,
 * and one coroutine per season in scope later fetches that season's first page of episodes and
 * adds them to the row's adapter on the main thread. Items that are not collections are dropped. A
 * failed episode fetch leaves that row empty; only a failed seasons fetch fails the page.
 */
package tv.vhx.tv.details.data

import androidx.leanback.widget.Row
import androidx.paging.PagingSource
import androidx.paging.PagingState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.vhx.api.models.collection.Collection
import tv.vhx.tv.details.series.row.SeasonsBrowseHeaderRow
import tv.vhx.ui.item.ContextParent

/**
 * A series' seasons as browse headers, a page of seasons at a time; each season's episodes fill
 * its row in [scope] once the season is listed.
 */
class TvSeasonsBrowseHeadersPagingSource(
    private val collection: Collection,
    private val scope: CoroutineScope
) : PagingSource<Int, Row>() {

    /**
     * With no refresh key, a refresh pages again from page 1.
     */
    override fun getRefreshKey(state: PagingState<Int, Row>): Int? = null

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Row> = try {
        val page = params.key ?: 1
        val seasonsPage = collectionItemsPage(collection.id, page)
        val seriesParent = ContextParent.from(collection)
        LoadResult.Page(
            data = seasonsPage.items.filterIsInstance<Collection>().map { season ->
                SeasonsBrowseHeaderRow(season).also { row ->
                    scope.launch {
                        // Only the first page of episodes is loaded, and an error gives an empty
                        // list instead of failing.
                        val episodes = runCatching { collectionItemsPage(season.id, 1).items }.getOrDefault(emptyList())
                        // The adapter drives views, so items are added on the main thread; each
                        // episode's parent is the season under the series.
                        withContext(Dispatchers.Main) { row.episodes.addItems(episodes, ContextParent.from(season, seriesParent)) }
                    }
                }
            },
            prevKey = null,
            nextKey = seasonsPage.pagination.next?.takeIf { seasonsPage.items.isNotEmpty() }
        )
    } catch (e: Exception) {
        LoadResult.Error(e)
    }
}
