/*
 * Shows the user's my-list screen on top of UserListFragment, backed by MyListViewModel. The model
 * is created in onCreateView, so it exists before onViewCreated and the later callbacks use it.
 * Swipe-to-refresh and coming back to the foreground both refresh the adapter and clear the
 * model's my-list actions, and removing an item through the item options is passed to the model by
 * item id.
 */
package tv.vhx.lists.mylist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.launch

import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.controllers.ItemActionsController
import tv.vhx.lists.UserListFragment
import tv.vhx.ui.item.ItemContext

open class MyListFragment : UserListFragment<MyListViewModel>() {
    override val screen = Screen.MY_LIST
    override lateinit var model: MyListViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // The model is lateinit, so reading it before this line throws
        // UninitializedPropertyAccessException.
        model = ViewModelProviders.of(this).get(MyListViewModel::class.java)

        return view
    }

    override fun onItemOptionsAction(itemContext: ItemContext<*>, action: ItemActionsController.Action) {
        // Only the MY_LIST action is handled here; any other action is ignored.
        if (action == ItemActionsController.Action.MY_LIST) {
            model.onMyListItemRemoved(itemContext.item.id)
        }
    }
    
    override fun onEnteredForeground() {
        super.onEnteredForeground()

        // Login may have changed while the screen was in the background, so swipe-to-refresh is
        // enabled again only for logged-in users.
        swipeRefreshLayout.isEnabled = VHXApplication.preferences.isLoggedIn
        adapter.refresh()
        model.clearMyListActions()
    }

    override fun loadContent() {
        model.invalidate()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupRecyclerView()

        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                // Inserts at the top scroll the list back to position 0 so new first items are
                // visible; inserts further down leave the scroll position alone.
                if (positionStart == 0) {
                    recyclerView.layoutManager?.scrollToPosition(0)
                }
            }
        })

        swipeRefreshLayout.isEnabled = VHXApplication.preferences.isLoggedIn
        swipeRefreshLayout.setOnRefreshListener {
            adapter.refresh()
            model.clearMyListActions()
        }

        lifecycleScope.launch {
            // repeatOnLifecycle runs the block each time the view reaches STARTED and cancels it
            // when the view drops below that state.
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED, onStartedBlock(this@MyListFragment))
        }
    }
}
