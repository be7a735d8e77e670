/*
 * Builds the rows of the TV home. refresh cancels any load in progress and launches loadRows in
 * viewModelScope. loadRows pages through every category, then fetches the first ROW_ITEMS items of
 * each category and the two user lists in parallel, and publishes the result as a new State. A
 * failure keeps the rows already shown and records the error.
 */
package tv.vhx.tv.home.explore

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import tv.vhx.R
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.response.CollectionItemsPage
import tv.vhx.controllers.UserController
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.lists.mylist.MyListManager
import tv.vhx.watching.ResumeManager

/**
 * The rows of the TV home, from the site's categories: the first (featured) category, then the
 * signed-in user's continue watching and My List when they hold anything, then the other
 * categories; each row with its first items.
 */
class TvBrowseViewModel : ViewModel() {

    data class Row(val collection: Collection, val items: List<Item>)

    data class State(val rows: List<Row> = emptyList(), val error: Throwable? = null)

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> get() = _state

    /**
     * The running load; the next refresh cancels it so that an older load cannot overwrite a newer
     * one.
     */
    private var loading: Job? = null

    /** Loads every row again. */
    fun refresh() {
        loading?.cancel()
        // Drops the previous error while the new load runs, and keeps the rows already shown.
        _state.value = _state.value.copy(error = null)
        loading = viewModelScope.launch {
            _state.value = try {
                State(rows = loadRows())
            } catch (e: Exception) {
                State(rows = _state.value.rows, error = e)
            }
        }
    }

    /**
     * coroutineScope makes any failing category request fail the whole load and cancel the other
     * requests.
     */
    private suspend fun loadRows(): List<Row> = coroutineScope {
        val site = BrandInteractor.siteApiClient
        val categories = allCategories(site)
        // One request per category, all in parallel; each takes the first emission of the
        // category's first page.
        val categoryRows = categories.map { category ->
            async { Row(category, site.collection(category.id).items(1, ROW_ITEMS, forceUpdate = true).firstOrError().await().items) }
        }
        // The user lists load alongside the categories and never fail the load, because
        // userListRow returns null on errors.
        val userRows = async { userListRows() }
        val rows = categoryRows.awaitAll().filter { it.items.isNotEmpty() }
        // For example, non-empty categories A, B, C and user rows Continue, MyList give A,
        // Continue, MyList, B, C; with no non-empty category, only the user rows remain.
        rows.take(1) + userRows.await() + rows.drop(1)
    }

    private suspend fun allCategories(site: VimeoOTTApiClient.SiteApiClient): List<Collection> {
        val categories = mutableListOf<Collection>()
        var page: Int? = 1
        while (page != null) {
            val categoriesPage = site.categories(page).await()
            categories += categoriesPage.items
            // The loop ends when there is no next page, or on an empty page even if it names a
            // next one.
            page = categoriesPage.pagination.next?.takeIf { categoriesPage.items.isNotEmpty() }
        }
        return categories
    }

    private suspend fun userListRows(): List<Row> = listOfNotNull(
        userListRow(ResumeManager.COLLECTION_ID, R.string.browse_continue_watching_title_text) { resumeApi.items(1, ROW_ITEMS) },
        userListRow(MyListManager.COLLECTION_ID, R.string.browse_my_list_title_text) { myListApi.items(1, ROW_ITEMS) },
    )

    /** Null when nobody is signed in, or the list is empty or cannot be loaded. */
    private suspend fun userListRow(
        collectionId: Long,
        titleRes: Int,
        items: VimeoOTTApiClient.UserApiClient.() -> Single<CollectionItemsPage>,
    ): Row? {
        // Any exception from userList becomes a null row, so this list is left out of the home.
        val (collection, listItems) = runCatching { UserController.userList(collectionId, titleRes, items) }.getOrNull() ?: return null
        return Row(collection, listItems)
    }

    private companion object {
        /**
         * The number of items fetched for each row, for both category rows and user-list rows.
         */
        const val ROW_ITEMS = 10
    }
}
