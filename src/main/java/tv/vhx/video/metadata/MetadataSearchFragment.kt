/*
 * Shows a paged list of videos that match one metadata key and value, with item actions, a loading
 * state and a network error state. The arguments bundle holds the query and the analytics data.
 * The view model's page loader reads the query from that bundle on each fetch, and its LiveData
 * results and network state drive the adapter, the loading view and the error view. Nothing
 * reaches the views until startObserving is called. setMetadata rewrites the arguments in place
 * and refreshes. The screen analytics event is sent once per visible period and is re-armed when
 * the video detail UI reports DISMISSED.
 */
package tv.vhx.video.metadata

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import com.valrebex.player.ott.models.video.metadata.SearchableMetadataImpl
import io.reactivex.Single
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.Pagination
import tv.vhx.api.response.ResultsPage
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.collection.viewholders.VHXListItemHolder.ListItemAction
import tv.vhx.controllers.ItemActionsController
import tv.vhx.extension.fadeIn
import tv.vhx.extension.popBackStackAllowingStateLoss
import tv.vhx.extension.setPadding
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationTarget
import tv.vhx.routing.ItemRouter
import tv.vhx.ui.ItemActionsDialog
import tv.vhx.ui.item.ContextParent
import tv.vhx.util.NetworkState
import tv.vhx.util.SafeLinearLayoutManager
import tv.vhx.util.connectivity.NetworkErrorView
import tv.vhx.video.VideoDetailsFragment.VideoDetailUiStateListener

class MetadataSearchFragment: Fragment(), VideoDetailUiStateListener {

    companion object {

        const val METADATA_QUERY_KEY = "query_key"
        const val METADATA_QUERY_VALUE = "query_value"

        private const val ITEM_ID = "item_id"
        private const val ITEM_TYPE = "item_type"
        private const val CONTEXT_PARENT_EXTRA = "MetadataSearchFragment.contextParent"

        const val TAG = "tv.vhx.video.metadata.MetadataSearchFragment"

        /**
         * Stores the query key, value, item id, item type and optional context parent under the
         * keys the page loader, setupToolbar and sendScreenEvent read back; setMetadata later
         * overwrites the same keys.
         */
        fun newInstance(
            metadata: SearchableMetadata,
            itemId: Long,
            itemType: AnalyticsItemType,
            contextParent: ContextParent? = null
        ) = MetadataSearchFragment().apply {
            arguments = bundleOf(
                METADATA_QUERY_KEY to metadata.queryKey,
                METADATA_QUERY_VALUE to metadata.queryValue,
                ITEM_ID to itemId,
                ITEM_TYPE to itemType,
                CONTEXT_PARENT_EXTRA to contextParent
            )
        }
    }

    private var toolbar: Toolbar? = null
    /**
     * Set only when close is tapped without a CollectionDetailsFragment parent; the fragment is
     * then removed on the next EXPANDED state from the video detail UI.
     */
    private var shouldDismissFragment: Boolean = false
    private var loadingView: RelativeLayout? = null
    /**
     * Keeps sendScreenEvent to one event until a DISMISSED state clears it.
     */
    private var screenEventDispatched: Boolean = false

    private var networkErrorView: NetworkErrorView? = null

    private val screen = Screen.METADATA_SEARCH
    private val itemRouter = ItemRouter(screen)

    /**
     * Lazy, so one Observer instance is shared; each new view lifecycle owner gets fresh LiveData
     * subscriptions that end with that view, so recreated views don't stack observers.
     */
    private val lifeCycleOwnerObserver by lazy {
        Observer<LifecycleOwner> { viewLifecycle ->
            model.videos.observe(viewLifecycle, adapter::submitList)
            model.networkState.observe(viewLifecycle) { state ->
                when (state.status) {
                    NetworkState.Status.SUCCESS -> {
                        loadingView?.visibility = View.GONE
                        adapter.hideLoadingItem()
                        hideNetworkErrorView()
                    }
                    NetworkState.Status.FAILED -> {
                        loadingView?.visibility = View.GONE
                        showNetworkErrorView()
                    }
                    // With an empty list the full-screen loading view is shown; once rows exist,
                    // for example while fetching a later page, a loading row is appended instead.
                    NetworkState.Status.RUNNING -> {
                        if (adapter.itemCount == 0) {
                            loadingView?.visibility = View.VISIBLE
                        } else {
                            adapter.showLoadingItem()
                        }
                    }
                }
            }
        }
    }

    private val model: MetadataSearchViewModel by viewModels {
        // The first lambda loads a page. A missing or blank query key yields an empty page with no
        // API call, and a missing value becomes an empty string. Arguments are read on every call,
        // so values written by setMetadata apply to the next fetch. The second lambda always
        // yields an empty page.
        MetadataSearchViewModel.Factory(
            { page ->
                requireArguments().let { bundle ->
                    bundle.getString(METADATA_QUERY_KEY)?.takeIf { it.isNotBlank() }?.let { queryKey ->
                        val queryValue = bundle.getString(METADATA_QUERY_VALUE) ?: ""
                        BrandInteractor.siteApiClient.searchApi.videos(
                            SearchableMetadataImpl(queryKey, queryValue),
                            page = page
                        )
                    } ?: Single.just(ResultsPage(emptyList(), Pagination.empty))
                }
            },
            { Single.just(ResultsPage(emptyList(), Pagination.empty)) }
        )
    }

    private val adapter: MetadataSearchAdapter = MetadataSearchAdapter { action ->
        when (action) {
            is ListItemAction.Selected -> {
                itemRouter.getTargetFor(action.itemContext).let { target: NavigationTarget ->
                    (activity as? NavigationController)?.navigateTo(target)
                }

                // Inside a CollectionDetailsFragment, selecting an item also pops the back stack
                // after navigating.
                if (parentFragment is CollectionDetailsFragment) {
                    parentFragmentManager.popBackStackAllowingStateLoss()
                }
            }
            is ListItemAction.OptionsSelected -> {
                context?.let { context ->
                    ItemActionsDialog.run { context.showActionsDialog(ItemActionsController { screen }, action.itemContext) }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.fragment_metadata_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(R.id.toolbar)
        setupToolbar()

        networkErrorView = view.findViewById(R.id.networkErrorView)

        view.findViewById<RecyclerView>(R.id.searchResultRecyclerView).apply {
            layoutManager = SafeLinearLayoutManager(this@MetadataSearchFragment.context)
            // The bottom padding is the video_detail_collapsed_height_size dimension plus
            // margin_8dp.
            setPadding(
                bottom = this@MetadataSearchFragment.resources.getDimensionPixelOffset(R.dimen.video_detail_collapsed_height_size) + this@MetadataSearchFragment.resources.getDimensionPixelOffset(
                    R.dimen.margin_8dp)
            )
            adapter = this@MetadataSearchFragment.adapter
        }

        networkErrorView?.apply {
            setOnRetryButtonListener {
                // The error view switches into its loading state; a later FAILED state only stops
                // that loading, and SUCCESS hides the view.
                model.refresh()
                startLoading()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // A hidden fragment sends nothing here; it waits for a later UI state change while
        // visible.
        if (isVisible) sendScreenEvent()
    }

    override fun onVideoDetailUiStateChanged(currentState: VideoDetailUiStateListener.UiState) {
        // This removal check comes before the isVisible check, so a fragment that is not visible
        // is still removed.
        if (currentState == VideoDetailUiStateListener.UiState.EXPANDED && shouldDismissFragment) {
            activity?.supportFragmentManager?.beginTransaction()?.apply {
                remove(this@MetadataSearchFragment)
            }?.commit()
        }

        if (!isVisible) return

        when (currentState) {
            VideoDetailUiStateListener.UiState.EXPANDED,
            VideoDetailUiStateListener.UiState.COLLAPSED -> sendScreenEvent()

            // Re-arms the event, so the next EXPANDED or COLLAPSED state while visible sends a
            // fresh screen event.
            VideoDetailUiStateListener.UiState.DISMISSED -> screenEventDispatched = false
        }
    }

    private fun sendScreenEvent() {
        if (screenEventDispatched) return

        // Non-positive ids are reported as missing
        val id = arguments?.getLong(ITEM_ID)?.takeIf { itemId -> itemId > 0L }

        // The cast is non-nullable, so arguments without ITEM_TYPE throw here.
        val itemType: AnalyticsItemType =
            (arguments?.getSerializable(ITEM_TYPE) as AnalyticsItemType)

        val contextParent: ContextParent? = arguments?.getParcelable(CONTEXT_PARENT_EXTRA)

        AnalyticsClient.sendScreenEvent(screen, id, itemType, contextParent)

        screenEventDispatched = true
    }

    private fun showNetworkErrorView() {
        // If the view is already showing, for example after a failed retry, only its loading
        // indicator stops; otherwise it fades in from alpha 0.
        networkErrorView?.let { view ->
            if (view.isVisible) {
                view.stopLoading()
            } else {
                // Show network error status view.
                view.alpha = 0f
                view.fadeIn()
            }
        }
    }

    private fun hideNetworkErrorView() {
        networkErrorView?.dismiss(false)
        networkErrorView?.visibility = View.GONE
    }

    private fun setupToolbar() {
        toolbar?.title = requireArguments().getString(METADATA_QUERY_VALUE)

        toolbar?.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.action_close_metadata_search -> {
                    // A CollectionDetailsFragment parent pops its stack directly. Otherwise the
                    // flag is set and back handling goes to the activity, so the next EXPANDED
                    // state removes this fragment.
                    when (parentFragment) {
                        is CollectionDetailsFragment -> {
                            parentFragmentManager.popBackStackAllowingStateLoss()
                        }
                        else -> {
                            shouldDismissFragment = true
                            activity?.onBackPressed()
                        }
                    }
                }
            }
            // Returning false reports the menu click as not consumed.
            false
        }
    }

    /**
     * Must be called before results or network state reach the views; the fragment itself is the
     * owner, so the observer lasts across view recreations.
     */
    fun startObserving() {
        viewLifecycleOwnerLiveData.observe(this, lifeCycleOwnerObserver)
    }

    override fun setArguments(args: Bundle?) {
        super.setArguments(args)
        // The refresh waits until the fragment is resumed, and runs only if the list is still
        // empty and a bundle was given.
        lifecycleScope.launchWhenResumed {
            if (args != null) refreshIfEmpty()
        }
    }

    @Suppress("SameParameterValue")
    internal fun setMetadata(
        metadata: SearchableMetadata,
        itemId: Long,
        itemType: AnalyticsItemType,
        contextParent: ContextParent? = null
    ) {
        val queryValue = metadata.queryValue
        // The query value is compared with the toolbar title. Before the view exists the title is
        // null, so the arguments are always rewritten. For a matching value the arguments stay as
        // they are and only an empty list is reloaded.
        if (queryValue == toolbar?.title) {
            refreshIfEmpty()
            return
        }

        toolbar?.title = queryValue

        // The arguments are changed in place so the page loader, which reads them on each fetch,
        // picks up the new query.
        requireArguments().apply {
            putString(METADATA_QUERY_KEY, metadata.queryKey)
            putString(METADATA_QUERY_VALUE, metadata.queryValue)
            putLong(ITEM_ID, itemId)
            putSerializable(ITEM_TYPE, itemType)
            putParcelable(CONTEXT_PARENT_EXTRA, contextParent)
        }

        // Clearing the list makes the next RUNNING state show the full-screen loading view rather
        // than a loading row under stale results.
        adapter.submitList(null)
        model.refresh()
    }

    fun dispose() = model.dispose()

    /**
     * Refreshes only when the adapter holds zero items; existing results are kept.
     */
    fun refreshIfEmpty() {
        when (adapter.itemCount) {
            0 -> model.refresh()
        }
    }


}
