/*
 * Wraps the single-videos paging source for a movie collection and reshapes each loaded page into
 * at most two rows: one holding the first video card and one holding the remaining cards under an
 * extras header. getRefreshKey, errors and invalid results pass straight through from the wrapped
 * source. Only the first row of a loaded page is examined, and any further rows in that page are
 * not carried into the reshaped result.
 */
package tv.vhx.tv.details.data

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Row
import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.tv.adapter.ItemsRowAdapter
import tv.vhx.tv.presenter.CardPresenter

class TvMovieRowPagingSource(
        val movie: Collection
) : PagingSource<Int, Row>() {

    private val wrappedSource = TvSingleVideosRowsPagingSource(movie)

    override fun getRefreshKey(state: PagingState<Int, Row>) = wrappedSource.getRefreshKey(state)

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Row> {
        // Loads through `TvSingleVideosRowsPagingSource` and splits its first row into
        // a main video row and an extras row.
        return when (val baseResult = wrappedSource.load(params)) {
            is LoadResult.Page -> {
                val listRow = baseResult.data.firstOrNull()
                if (listRow is ListRow) {
                    // The cast throws a ClassCastException if the first row's adapter is not an
                    // ArrayObjectAdapter.
                    val items = (listRow.adapter as ArrayObjectAdapter).unmodifiableList<CardPresenter.CardItem>()
                    // The main item is the first CardItem.Item whose context holds an OttVideo;
                    // other CardItem kinds and non-video items all stay with the extras.
                    val mainItem = items
                        .filterIsInstance<CardPresenter.CardItem.Item>()
                        .firstOrNull { it.itemContext.item is OttVideo }

                    val rowCapacity = 2 // maximum 2 rows.
                    val rows = ArrayList<Row>(rowCapacity)

                    // With no video found the page holds only the extras row, e.g. items [A, B]
                    // with no video give one row [A, B].
                    if (mainItem != null) {
                        val adapter = ItemsRowAdapter(CardPresenter.getInstance())
                        adapter.add(mainItem)
                        // Id 0 and a null header, so the main row shows no header text.
                        rows.add(ListRow(0L, null, adapter))
                    }

                    // Header for the extras row
                    val headerItem = HeaderItem(1L, VHXApplication.context.getString(R.string.item_details_extra_header_text))
                    // Exclude main video with filter
                    val extraItems =
                        items.filterNot { it == mainItem }.takeIf { filteredResults -> filteredResults.isNotEmpty() }

                    // filterNot compares with equals, so anything equal to the main item is
                    // dropped as well; when nothing remains extraItems is null and no extras row
                    // is added, e.g. items [video] give only the main row.
                    if (extraItems != null) {
                        val adapter = ItemsRowAdapter(CardPresenter.getInstance())
                        adapter.addAll(0, extraItems)

                        rows.add(ListRow(headerItem, adapter))
                    }

                    // Both keys are null, so paging stops after this page whatever keys the
                    // wrapped source returned.
                    LoadResult.Page(
                            data = rows,
                            prevKey = null, // No further pages.
                            nextKey = null // No further pages.
                    )
                } else {
                    // An empty page, or one whose first row is not a ListRow, is returned
                    // unchanged.
                    baseResult
                }
            }

            is LoadResult.Error,
            is LoadResult.Invalid,
            -> baseResult
        }
    }
}
