/*
 * Holds what every Lists page shares: it inflates the list layout and empty view, wires the paging
 * adapter with a load-state footer, and turns load states into the refresh spinner, the empty
 * state and the no-network overlay. Subclasses supply the model, the screen and loadContent, and
 * must call setupRecyclerView once the view exists. Taps reach the adapter callback, which routes
 * the item or opens the actions dialog.
 */
package tv.vhx.lists

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModel
import androidx.paging.LoadState
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.controllers.ItemActionsController
import tv.vhx.home.HomeTabBarFragment
import tv.vhx.navigation.NavigationTarget
import tv.vhx.navigation.navigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.ui.ItemActionsDialog.Companion.showActionsDialog
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.listing.ItemsListAction
import tv.vhx.ui.item.listing.ItemsPagingAdapter
import tv.vhx.util.SafeLinearLayoutManager
import tv.vhx.util.adapters.pagination.DefaultLoadStateAdapter
import tv.vhx.util.connectivity.NoNetworkOverlayBaseFragment

/**
 * A page of the Lists tab showing one of the user's paged lists, with pull to refresh, or its
 * empty state (with sign-in when logged out). A tapped item opens where [ItemRouter] sends it;
 * its options button opens the item actions, whose done actions reach [onItemOptionsAction].
 */
abstract class UserListFragment<VM : ViewModel> : NoNetworkOverlayBaseFragment() {

    abstract var model: VM

    abstract override val screen: Screen

    /** Loads the list again, as after signing in or out. */
    abstract fun loadContent()

    lateinit var recyclerView: RecyclerView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var emptyState: EmptyListViewHolder

    /**
     * Takes screen as a lambda, so the subclass's abstract screen is read when an action runs and
     * not while this base class is being constructed.
     */
    private val itemActionsController = ItemActionsController { screen }

    /**
     * A field, so the adapter lives with the fragment across view recreation; only its callback
     * reaches back into the fragment.
     */
    val adapter = ItemsPagingAdapter { action -> onListAction(action) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_user_list, container, false).also { view ->
            recyclerView = view.findViewById(R.id.user_list_recycler_view)
            swipeRefreshLayout = view.findViewById(R.id.user_list_swipe_refresh)
            emptyState = EmptyListViewHolder(view.findViewById(R.id.user_list_empty_view), object : EmptyListViewHolder.ActionListener {
                override fun onSignUpButtonPressed() {
                    context?.navigationController?.navigateTo(NavigationTarget.Gate.SignUp(screen))
                }

                override fun onExploreButtonPressed() {
                    homeActivity?.selectTab(HomeTabBarFragment.HomeTabBarItem.BROWSE)
                }
            })
        }

    /**
     * Needs onCreateView to have run first, because it reads the lateinit views; each call adds
     * another load-state listener to the same adapter.
     */
    fun setupRecyclerView() {
        recyclerView.layoutManager = SafeLinearLayoutManager(context)
        recyclerView.adapter = adapter.withLoadStateFooter(DefaultLoadStateAdapter())
        adapter.addLoadStateListener { loadStates ->
            val refresh = loadStates.refresh
            // Stops the spinner for NotLoading and Error alike, so a failed pull to refresh does
            // not keep spinning.
            if (refresh !is LoadState.Loading) swipeRefreshLayout.isRefreshing = false
            // Empty only after a finished refresh with zero rows; while loading or after an error,
            // the empty view stays hidden.
            val isEmpty = refresh is LoadState.NotLoading && adapter.itemCount == 0
            if (isEmpty) emptyState.bind(R.drawable.ic_watchlist_off_light, R.string.library_my_list_empty_text)
            emptyState.itemView.visibility = if (isEmpty) View.VISIBLE else View.GONE
            // While Loading, neither branch runs, so the overlay keeps whatever the last finished
            // load left.
            if (refresh is LoadState.Error) showNoNetworkOverlay() else if (refresh is LoadState.NotLoading) hideNoNetworkOverlay()
        }
    }

    /** The Lists tab was shown again, or this page was selected in it. */
    open fun onEnteredForeground() = Unit

    open fun onItemOptionsAction(itemContext: ItemContext<*>, action: ItemActionsController.Action) = Unit

    /**
     * The controller is a field of the fragment, so it is released with the fragment rather than
     * with its view.
     */
    override fun onDestroy() {
        itemActionsController.destroy()
        super.onDestroy()
    }

    private fun onListAction(action: ItemsListAction) {
        // Actions other than ListItemAction are ignored, and so is any that arrives after the
        // fragment is detached and has no context.
        val listItemAction = (action as? ItemsListAction.ListItemAction)?.listItemAction ?: return
        val context = context ?: return
        val itemContext = listItemAction.itemContext
        when (listItemAction) {
            is VHXListItemHolder.ListItemAction.Selected -> ItemRouter(screen).route(context, itemContext)
            is VHXListItemHolder.ListItemAction.OptionsSelected -> context.showActionsDialog(
                itemActionsController,
                itemContext,
                onAction = { onItemOptionsAction(itemContext, it) }
            )
        }
    }
}
