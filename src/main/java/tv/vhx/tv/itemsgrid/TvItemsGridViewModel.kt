/*
 * Feeds a grid with pages of items from a Pager whose factory calls createPagingSource. Each new
 * source is recorded in latestSource, and itemsCountFlow switches over to that source's own count
 * flow, so the total always follows the source currently in use. refresh() invalidates the current
 * source, and the Pager then asks the factory for a fresh one.
 */
package tv.vhx.tv.itemsgrid

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.paging.InvalidatingPagingSourceFactory
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import tv.vhx.tv.data.CountableItemsPagingSource

/**
 * The pages of a grid's items from the sources [createPagingSource] makes, and their total as the
 * latest source reports it (-1 until known). Uncached ([isCached] false), each collector loads
 * afresh.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class TvItemsGridViewModel(
    private val createPagingSource: () -> CountableItemsPagingSource,
    isCached: Boolean,
) : ViewModel() {

    private val latestSource = MutableStateFlow<CountableItemsPagingSource?>(null)

    private val sources = InvalidatingPagingSourceFactory {
        // Records each source as it is created, so the count follows the newest one after a
        // refresh.
        createPagingSource().also { latestSource.value = it }
    }

    val itemsPagingDataFlow: Flow<PagingData<Item>> =
        Pager(PagingConfig(pageSize = PAGE_SIZE, enablePlaceholders = false), pagingSourceFactory = sources).flow
            .let { if (isCached) it.cachedIn(viewModelScope) else it }

    val itemsCountFlow: StateFlow<Int> = latestSource.filterNotNull()
        .flatMapLatest { it.count }
        .stateIn(viewModelScope, SharingStarted.Eagerly, -1)

    val itemsCount: Int
        get() = itemsCountFlow.value

    /** Loads the items again. */
    fun refresh() {
        // Invalidating the source causes the factory to make a new source, which replaces
        // latestSource and its count.
        sources.invalidate()
    }

    class Factory(
        private val createPagingSource: () -> CountableItemsPagingSource,
        private val isCached: Boolean,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = TvItemsGridViewModel(createPagingSource, isCached) as T
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
