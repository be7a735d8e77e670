package tv.vhx.tv.home.library

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.reactivex.Single
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.systemCollection
import tv.vhx.api.response.CollectionItemsPage
import tv.vhx.controllers.UserController
import tv.vhx.lists.mylist.MyListManager
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.watching.ResumeManager

/**
 * The signed-in user's library on the TV: My List and continue watching, each a row of cards when
 * it holds anything. Signed out, there are no rows.
 */
class TvLibraryViewModel : ViewModel() {

    data class TvLibraryScreenState(
        val isLoading: Boolean = true,
        val error: Throwable? = null,
        val listRows: List<ListRow> = emptyList(),
    )

    private val _screenState = MutableStateFlow(TvLibraryScreenState())
    val screenState: StateFlow<TvLibraryScreenState> get() = _screenState

    private var loading: Job? = null

    /** Loads the rows again. */
    fun refresh() {
        loading?.cancel()
        if (!VHXApplication.preferences.isLoggedIn) {
            _screenState.value = TvLibraryScreenState(isLoading = false)
            return
        }
        _screenState.value = _screenState.value.copy(isLoading = true, error = null)
        loading = viewModelScope.launch {
            _screenState.value = try {
                TvLibraryScreenState(
                    isLoading = false,
                    listRows = listOfNotNull(
                        row(MyListManager.COLLECTION_ID, R.string.browse_my_list_title_text) { myListApi.items(1, ROW_ITEMS) },
                        row(ResumeManager.COLLECTION_ID, R.string.browse_continue_watching_title_text) { resumeApi.items(1, ROW_ITEMS) },
                    )
                )
            } catch (e: Exception) {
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
        val page = UserController.withUserApiClient(items)?.await() ?: return null
        if (page.items.isEmpty()) return null
        val collection = systemCollection(collectionId, page.pagination.total, VHXApplication.getString(titleRes))
        val cards = ArrayObjectAdapter(CardPresenter.getInstance())
        cards.addAll(0, page.items.mapIndexed { index, item ->
            CardPresenter.CardItem.Item(ItemContext(item, ContextParent.from(collection)?.apply {
                itemIndex = index
                itemsTotal = page.pagination.total
            }))
        })
        return ListRow(HeaderItem(collectionId, collection.title), cards)
    }

    private companion object {
        const val ROW_ITEMS = 20
    }
}
