/*
 * Runs the TV search. The typed text goes into query, which is debounced by 300 ms and trimmed,
 * then combined with attempt so that retry() can repeat the same text. collectLatest cancels a
 * search still in progress when newer input arrives. results() shows loading, asks for collections
 * and videos in parallel, and turns each non-empty list into a row. When both lists are empty it
 * asks for the no-results message, and when either request fails it asks for the error screen.
 */
package tv.vhx.tv.home.search

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import tv.vhx.tv.details.data.cardRow
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.interactors.brand.BrandInteractor

/**
 * The TV search: the typed text's matching collections and videos, a row each; no match tells so.
 */
@OptIn(FlowPreview::class)
class TvSearchViewModel : ViewModel() {

    data class SearchViewState(
        val listRows: List<ListRow> = emptyList(),
        val showEmptyMessage: Boolean = false,
        val showLoading: Boolean = false,
        val showError: Boolean = false,
    )

    private val searchApi = BrandInteractor.siteApiClient.searchApi

    private val query = MutableStateFlow("")
    /**
     * A counter whose value is never read. Bumping it changes combine's input, so the current text
     * is searched again, which setting query to the same value would not do because a StateFlow
     * ignores equal values.
     */
    private val attempt = MutableStateFlow(0)

    private val _state = MutableStateFlow(SearchViewState())
    val state: StateFlow<SearchViewState> get() = _state

    init {
        viewModelScope.launch {
            // Typing "ab" quickly sends a single search for "ab" once 300 ms pass without input.
            // Because trimming happens after the debounce, "ab " and "ab" are still both emitted,
            // and each one triggers a search.
            combine(query.debounce(QUERY_DEBOUNCE_MILLIS).map { it.trim() }, attempt) { text, _ -> text }
                .collectLatest { text -> _state.value = results(text) }
        }
    }

    fun search(text: String) {
        query.value = text
    }

    /** Searches the current text again. */
    fun retry() {
        attempt.value++
    }

    private suspend fun results(text: String): SearchViewState {
        // Blank text returns the default state, which clears the rows and all flags without
        // sending any request.
        if (text.isBlank()) return SearchViewState()
        // Loading is shown on top of the current rows, and any earlier error is cleared while the
        // new request runs.
        _state.value = _state.value.copy(showLoading = true, showError = false)
        return try {
            // Inside coroutineScope, a failure of either request cancels the other, and the
            // exception is caught below.
            val rows = coroutineScope {
                val collections = async { searchApi.collections(text, pageSize = ROW_ITEMS).await().items }
                val videos = async { searchApi.videos(text, pageSize = ROW_ITEMS).await().items }
                listOfNotNull(
                    row(COLLECTIONS_ROW_ID, R.string.tv_search_collections_row_title_text, collections.await()),
                    row(VIDEOS_ROW_ID, R.string.tv_search_videos_row_title_text, videos.await()),
                )
            }
            // The no-results message is shown only when both lists came back empty.
            SearchViewState(listRows = rows, showEmptyMessage = rows.isEmpty())
        } catch (e: Exception) {
            SearchViewState(showError = true)
        }
    }

    private fun row(id: Long, titleRes: Int, items: List<Item>): ListRow? {
        if (items.isEmpty()) return null
        // Search rows have no context parent, and the header title is read from the string
        // resource.
        return cardRow(HeaderItem(id, VHXApplication.getString(titleRes)), items, null)
    }

    private companion object {
        const val QUERY_DEBOUNCE_MILLIS = 300L
        const val ROW_ITEMS = 20
        /**
         * These fixed ids become the HeaderItem ids of the two rows.
         */
        const val COLLECTIONS_ROW_ID = 0L
        const val VIDEOS_ROW_ID = 1L
    }
}
