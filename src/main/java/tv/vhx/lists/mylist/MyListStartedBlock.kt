package tv.vhx.lists.mylist

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import tv.vhx.lists.UserListFragment
import tv.vhx.ui.item.listing.toListItemPagingData

/**
 * What the My List page runs while started: hands each page of the list to its adapter.
 */
fun onStartedBlock(fragment: UserListFragment<MyListViewModel>): suspend CoroutineScope.() -> Unit = {
    fragment.model.items.collectLatest { pagingData ->
        fragment.adapter.submitData(pagingData.toListItemPagingData(parent = null))
    }
}
