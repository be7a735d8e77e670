/*
 * Supplies paged season header rows for one series to a leanback browse screen. One
 * TvSeasonsBrowseHeadersPagingSource is built from the series id and name and wrapped in an
 * InvalidatingPagingSourceFactory. A Pager reads from that factory, its flow is cached in
 * viewModelScope, and each row is cast to SeasonsBrowseHeaderRow. The nested Factory exists
 * because the constructor needs the id and name.
 */
package tv.vhx.tv.details.series

import androidx.leanback.widget.Row
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.paging.InvalidatingPagingSourceFactory
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import androidx.paging.map
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import tv.vhx.api.models.collection.Collection
import tv.vhx.tv.details.data.TvSeasonsBrowseHeadersPagingSource
import tv.vhx.tv.details.series.row.SeasonsBrowseHeaderRow

class TvSeasonsBrowseHeadersViewModel(
    private val seriesId: Long,
    private val seriesName: String?
) : ViewModel() {
    /**
     * A null name becomes an empty string, and the source gets viewModelScope so its work is tied
     * to this ViewModel's lifetime.
     */
    val source = TvSeasonsBrowseHeadersPagingSource(
        collection = Collection(
            id = seriesId,
            name = seriesName ?: ""
        ),
        scope = viewModelScope
    )
    /**
     * The lambda returns the same source instance on every call.
     */
    private val rowsPagingSourceFactory = InvalidatingPagingSourceFactory <Int, Row> { source }
    val rowsPagingDataFlow: Flow<PagingData<SeasonsBrowseHeaderRow>> = Pager(
        PagingConfig(
            pageSize = 0,
            prefetchDistance = 5,
            enablePlaceholders = false
        ),
        pagingSourceFactory = rowsPagingSourceFactory
    ).flow.cachedIn(viewModelScope)
        .map { pagingData ->
            pagingData.map { row -> row as SeasonsBrowseHeaderRow }
        }

    class Factory(private val seriesId: Long, private val seriesName: String?) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return TvSeasonsBrowseHeadersViewModel(
                seriesId,
                seriesName
            ) as T
        }
    }
}
