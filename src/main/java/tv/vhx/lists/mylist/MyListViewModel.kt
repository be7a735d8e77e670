package tv.vhx.lists.mylist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import androidx.paging.filter
import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import tv.vhx.api.response.CollectionItemsPage
import tv.vhx.controllers.UserController
import tv.vhx.tv.data.CountableItemsPagingSource

/**
 * The signed-in user's My List, paged from the API. Items removed from the list on this screen are
 * hidden at once and stay hidden until the list is loaded again ([clearMyListActions]).
 */
class MyListViewModel : ViewModel() {

    /**
     * Ids hidden after a removal on this screen; the filter applies to every loaded page.
     */
    private val removedItemIds = MutableStateFlow<Set<Long>>(emptySet())

    private var pagingSource: CountableItemsPagingSource? = null

    /**
     * cachedIn comes before combine, so a change to removedItemIds reruns the filter on the cached
     * pages without reloading them.
     */
    val items: Flow<PagingData<Item>> = Pager(PagingConfig(pageSize = PAGE_SIZE, enablePlaceholders = false)) {
        // The Pager builds a new source on each invalidation; the latest is kept for invalidate().
        // Without a signed-in user a page is empty.
        CountableItemsPagingSource { page, pageSize ->
            UserController.withUserApiClient { myListApi.items(page, pageSize) } ?: Single.just(CollectionItemsPage())
        }.also { pagingSource = it }
    }.flow
        .cachedIn(viewModelScope)
        .combine(removedItemIds) { pagingData, removed -> pagingData.filter { it.id !in removed } }

    fun onMyListItemRemoved(itemId: Long) {
        // A new set is assigned because StateFlow emits only on a changed value; removing the same
        // id twice emits nothing.
        removedItemIds.value = removedItemIds.value + itemId
    }

    fun clearMyListActions() {
        removedItemIds.value = emptySet()
    }

    /** Loads the list again from its first page. */
    fun invalidate() {
        // Null until the Pager first builds a source, and then nothing reloads.
        pagingSource?.invalidate()
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
