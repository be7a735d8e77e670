/*
 * Builds the signed-in user's library rows and publishes them as one screen state for the UI to
 * collect. refresh() cancels any earlier load, then either publishes an empty, settled state
 * straight away when nobody is signed in, or marks the state as loading and launches a coroutine
 * in viewModelScope. That coroutine fetches the first page of each list through
 * UserController.userList and turns it into a card row, leaving out the rows that come back null.
 * Either both rows land together, or a single error state with no rows replaces them.
 */
package tv.vhx.tv.home.library

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.reactivex.Single
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import tv.vhx.tv.details.data.cardRow
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.response.CollectionItemsPage
import tv.vhx.controllers.UserController
import tv.vhx.lists.mylist.MyListManager
import tv.vhx.ui.item.ContextParent
import tv.vhx.watching.ResumeManager

/**
 * The signed-in user's library on the TV: My List and continue watching, each a row of cards when
 * it holds anything. Signed out, there are no rows.
 */
class TvLibraryViewModel : ViewModel() {

    /**
     * isLoading defaults to true, so a collector that subscribes before the first refresh() sees a
     * loading screen rather than an empty library.
     */
    data class TvLibraryScreenState(
        val isLoading: Boolean = true,
        val error: Throwable? = null,
        val listRows: List<ListRow> = emptyList(),
    )

    private val _screenState = MutableStateFlow(TvLibraryScreenState())
    val screenState: StateFlow<TvLibraryScreenState> get() = _screenState

    /**
     * The job of the running load, kept so that the next refresh() can cancel it before starting
     * another.
     */
    private var loading: Job? = null

    /** Loads the rows again. */
    fun refresh() {
        loading?.cancel()
        if (!VHXApplication.preferences.isLoggedIn) {
            _screenState.value = TvLibraryScreenState(isLoading = false)
            return
        }
        // copy keeps the rows already shown while the new load runs, and clears any earlier error
        // so it does not linger next to the spinner.
        _screenState.value = _screenState.value.copy(isLoading = true, error = null)
        loading = viewModelScope.launch {
            // The rows are built in order, My List first and continue watching second, and
            // listOfNotNull drops each one that is null. For example, an empty My List leaves only
            // the continue watching row.
            _screenState.value = try {
                TvLibraryScreenState(
                    isLoading = false,
                    listRows = listOfNotNull(
                        row(MyListManager.COLLECTION_ID, R.string.browse_my_list_title_text) { myListApi.items(1, ROW_ITEMS) },
                        row(ResumeManager.COLLECTION_ID, R.string.browse_continue_watching_title_text) { resumeApi.items(1, ROW_ITEMS) },
                    )
                )
            } catch (e: Exception) {
                // Any exception thrown while building either row ends up here, so rows that had
                // already loaded are discarded along with the failed one.
                TvLibraryScreenState(isLoading = false, error = e)
            }
        }
    }

    /** Null when the list is empty or nobody is signed in any more. */
    private suspend fun row(
        collectionId: Long,
        titleRes: Int,
        items: VimeoOTTApiClient.UserApiClient.() -> Single<CollectionItemsPage>,
    ): ListRow? {
        // userList gives the collection paired with its items, or null, in which case this row is
        // left out.
        val (collection, listItems) = UserController.userList(collectionId, titleRes, items) ?: return null
        // The header id is the collection id. itemsTotal is set from collection.itemsCount because
        // only the first ROW_ITEMS items are loaded into the row. When ContextParent.from returns
        // null, the row gets no parent.
        return cardRow(HeaderItem(collectionId, collection.title), listItems, ContextParent.from(collection)?.apply { itemsTotal = collection.itemsCount })
    }

    private companion object {
        /**
         * Each row asks for page 1 with this many items, so a list of 35 items shows its first 20.
         */
        const val ROW_ITEMS = 20
    }
}
