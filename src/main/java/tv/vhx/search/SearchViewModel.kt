/*
 * Turns the typed query and the chosen filter options into paged search results. setQuery,
 * selectFilterOptions and clearFilters write two state flows. results debounces the query, pairs
 * it with the filters, and on each new pair drops the previous pager and builds a new one. That
 * pager's paging source calls search, which merges one collections request and one videos request
 * into a single page. filters and filterOptions load the filter choices for the UI, and
 * filterOptions reads every page of options.
 */
package tv.vhx.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.rx2.await
import tv.vhx.api.models.Pagination
import tv.vhx.api.response.ResultsPage
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.data.CountableItemsPagingSource

/**
 * The Search tab's typed query and selected filter options, and the collections and videos they
 * match, page by page. A blank query matches nothing, whatever the filters.
 */
@OptIn(FlowPreview::class, ExperimentalCoroutinesApi::class)
class SearchViewModel : ViewModel() {

    private val searchApi = BrandInteractor.siteApiClient.searchApi

    /**
     * Holds the raw text as typed. It is trimmed only inside results, so "cats " and "cats" start
     * the same search.
     */
    private val query = MutableStateFlow("")

    /**
     * A filter with no key is not applied; selectFilterOptions never stores an empty set.
     */
    private val _selectedFilters = MutableStateFlow<Map<SearchFilter, Set<SearchFilterOption>>>(emptyMap())
    val selectedFilters: StateFlow<Map<SearchFilter, Set<SearchFilterOption>>> = _selectedFilters

    /**
     * Only the query is debounced, so typing waits for 300 ms of quiet while a filter change goes
     * through at once. distinctUntilChanged compares the trimmed pair, so adding a trailing space
     * starts no new pager. cachedIn keeps the loaded pages for new collectors until the view model
     * is cleared.
     */
    val results: Flow<PagingData<Item>> = query.debounce(QUERY_DEBOUNCE_MILLIS)
        .combine(_selectedFilters) { query, filters -> query.trim() to filters }
        .distinctUntilChanged()
        .flatMapLatest { (query, filters) ->
            if (query.isBlank()) {
                // flatMapLatest cancels the previous pager, so no stale results arrive after the
                // query is cleared.
                flowOf(PagingData.empty())
            } else {
                // Each query and filter pair gets a new Pager, so paging restarts from page 1.
                Pager(PagingConfig(pageSize = PAGE_SIZE, enablePlaceholders = false)) {
                    CountableItemsPagingSource { page, pageSize -> search(query, filters, page, pageSize) }
                }.flow
            }
        }
        .cachedIn(viewModelScope)

    fun setQuery(text: String) {
        query.value = text
    }

    /**
     * Returns a cold Single, so nothing is requested until a caller subscribes.
     */
    fun filters(): Single<List<SearchFilter>> = searchApi.filters().map { it.filters }

    /** Every option of [filter], from all of its pages. */
    suspend fun filterOptions(filter: SearchFilter): List<SearchFilterOption> {
        val options = mutableListOf<SearchFilterOption>()
        // Pages are numbered from 1. page++ passes the current number and advances it for the next
        // round.
        var page = 1
        do {
            // Requests run one after another. If any page fails, the exception leaves the function
            // and the options gathered so far are dropped.
            val response = searchApi.filterOptions(filter, page++).await()
            options += response.options
        } while (response.hasNextPage)
        return options
    }

    /** Selects exactly [options] of [filter]; none clears the filter. */
    fun selectFilterOptions(filter: SearchFilter, options: Set<SearchFilterOption>) {
        // The value is replaced with a new map rather than changed in place, which is what makes
        // the StateFlow emit. For example, {A to {x}} with A and an empty set becomes {}.
        _selectedFilters.value = if (options.isEmpty()) _selectedFilters.value - filter else _selectedFilters.value + (filter to options)
    }

    fun clearFilters() {
        _selectedFilters.value = emptyMap()
    }

    /** Collections first, then videos, on each page; there is a next page while either has one. */
    private fun search(query: String, filters: Map<SearchFilter, Set<SearchFilterOption>>, page: Int, pageSize: Int?): Single<ResultsPage> {
        // An empty map is sent as null, so the requests carry no filter parameters.
        val selected = filters.takeIf { it.isNotEmpty() }
        // Both requests use the same page and page size, so one page can hold up to twice pageSize
        // items. zip fails if either request fails.
        return Single.zip(
            searchApi.collections(query, selected, page, pageSize),
            searchApi.videos(query, selected, page, pageSize)
        ) { collections, videos ->
            val hasNext = collections.pagination.next != null || videos.pagination.next != null
            ResultsPage(
                items = collections.items + videos.items,
                pagination = Pagination(
                    count = collections.items.size + videos.items.size,
                    total = collections.pagination.total + videos.pagination.total,
                    current = page,
                    next = if (hasNext) page + 1 else null
                )
            )
        }
    }

    private companion object {
        const val QUERY_DEBOUNCE_MILLIS = 300L
        const val PAGE_SIZE = 20
    }
}
