/*
 * Holds the state behind an item details screen: the current item context, the header and
 * description view state, a paged list of child items merged with a list header, and
 * call-to-action handling. Each new value of itemContext is handed to observeItemContext through
 * collectLatest, which cancels the handling of the previous value. The paging source factory reads
 * itemContext, selectedSeasonId and currentOrdering every time it builds a source, so changing the
 * ordering or the season has to invalidate or reload it. UI side effects go through uiActions,
 * which the host assigns; while it is null those callbacks do nothing. Background work runs in
 * viewModelScope on Dispatchers.Default.
 */
package tv.vhx.collection

import android.text.SpannableString
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.paging.InvalidatingPagingSourceFactory
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.item.descriptionHtml
import tv.vhx.interactors.parentalgate.ParentalGateInteractor
import tv.vhx.navigation.NavigationTarget
import tv.vhx.routing.CallToActionRouter
import tv.vhx.tv.data.CountableItemsPagingSource
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
import tv.vhx.ui.dialog.SortItemsDialogFactory
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.ItemDetailsView
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.ui.item.action.CallToActionFactory
import tv.vhx.ui.item.header.ItemHeaderView
import tv.vhx.ui.item.header.ItemHeaderViewStateFactory
import tv.vhx.ui.item.listing.ItemsListAction
import tv.vhx.ui.item.listing.ItemsPagingAdapter
import tv.vhx.ui.item.listing.header.ItemsListHeader
import tv.vhx.util.DeepLinkHelper

class ItemDetailsViewModel(hideDetailsSection: Boolean): ViewModel() {

    private var loadCtaJob: Job? = null
    private var disposable: Disposable? = null
    var deepLinkParameters: DeepLinkHelper.DeepLinkParameters? = null

    /**
     * Setting a non-null season saves it per item id in preferences and launches a load for that
     * season, but only when itemContext already holds an item. Setting null just clears the field.
     */
    var selectedSeasonId: Long? = null
        set(value) {
            field = value

            if (value != null) {
                itemContext.value?.item?.let {
                    VHXApplication.preferences.setSelectedSeason(it.id, value)
                    loadSelectedSeason(it, value)
                }
            }
        }

    var uiActions: UiActions? = null

    val _isLoadingContent = MutableStateFlow(false)
    val isLoadingContent: StateFlow<Boolean> get() = _isLoadingContent

    val _itemContext = MutableStateFlow<ItemContext<*>?>(null)
    val itemContext: StateFlow<ItemContext<*>?> get() = _itemContext

    /**
     * Starts as the inverse of the constructor flag and can be reassigned later.
     */
    var includeDetailsSection = !hideDetailsSection

    val _itemDetailsViewState = MutableStateFlow<ItemDetailsView.State?>(null)
    val itemDetailsViewState: StateFlow<ItemDetailsView.State?> get() = _itemDetailsViewState

    private val _shouldOpenParentalGateLiveData: MutableLiveData<Pair<Boolean, CallToAction?>> =
        MutableLiveData()
    val shouldOpenParentalGateLiveData: MutableLiveData<Pair<Boolean, CallToAction?>>
        get() = _shouldOpenParentalGateLiveData

    val _itemListHeader = MutableStateFlow<ItemsListHeader?>(null)

    var currentOrdering: SortItemsDialogFactory.Ordering = SortItemsDialogFactory.Ordering.Default
        set(value) {
            // Reassigning the same ordering returns early, so it does not trigger a needless
            // reload of the list.
            if (field == value) {
                return
            }
            field = value
            // Invalidating makes the pager ask the factory for a new source, and that source picks
            // up the new currentOrdering.
            itemsListPagingSourceFactory.invalidate()
        }

    /**
     * Keeps the most recently created source so that itemsTotal can read its count.
     */
    private var latestItemsPagingSource: CountableItemsPagingSource? = null
    val itemsListPagingSourceFactory = InvalidatingPagingSourceFactory<Int, Item> {
        // For a series, the selected season id is used as the collection id, and with no season
        // selected contentType is null. For example, with season 42 selected and Default ordering
        // this gives Collection(42, Default.param). Other collections use their own id.
        // Non-collection items go through ContentType.from. With no item context the result is
        // null.
        val contentType = itemContext.value?.let {
            val item = it.item
            if (item is Collection) {
                if (item.type == CollectionType.SERIES) {
                    selectedSeasonId?.let { seasonId ->
                        ItemsPagingSourceFactory.ContentType.Collection(seasonId, currentOrdering.param)
                    }
                } else {
                    ItemsPagingSourceFactory.ContentType.Collection(item.id, currentOrdering.param)
                }
            } else {
                ItemsPagingSourceFactory.ContentType.from(it)
            }
        }
        ItemsPagingSourceFactory(contentType).create().also { source ->
            latestItemsPagingSource = source
        }
    }
    /**
     * cachedIn(viewModelScope) keeps the loaded pages for the whole life of the view model, so the
     * combine below and any later collectors share one paging stream.
     */
    private val itemsListPagerFlow: Flow<PagingData<ItemContext<Item>>> = Pager(
        config = PagingConfig(
            pageSize = 0,
            prefetchDistance = 5,
            enablePlaceholders = false,
        ),
        null,
        itemsListPagingSourceFactory
    ).flow.itemsListMappedFlow(this)
        .cachedIn(viewModelScope)

    /**
     * combine emits again whenever either the paged data or _itemListHeader changes, so a new
     * header is shown without reloading any pages.
     */
    val itemContentFlow: Flow<PagingData<ItemsPagingAdapter.ListItem>> =
        itemsListPagerFlow.combine(_itemListHeader, itemContentTransform())
            .cachedIn(viewModelScope)

    init {
        // collectLatest cancels the previous observeItemContext block as soon as a new context
        // arrives, so handling for a stale item does not run on.
        viewModelScope.launch(Dispatchers.Default) {
            itemContext.collectLatest { observeItemContext(this@ItemDetailsViewModel, this, it) }
        }
    }

    /**
     * Total count reported by the latest paging source, or null while it is unknown (negative).
     */
    internal val itemsTotal: Int?
        get() = latestItemsPagingSource?.count?.value?.takeIf { it >= 0 }

    /**
     * Returns the launched Job so that the caller can cancel it or wait for it.
     */
    fun <T : Item> loadItem(asyncItem: Single<T>): Job = viewModelScope.launch(Dispatchers.Default) {
        loadItemBody(asyncItem, this@ItemDetailsViewModel)
    }

    /**
     * Suspends the caller while the seasons are loaded on Dispatchers.Default.
     */
    suspend fun loadSeasons(series: Item): List<Collection> = withContext(Dispatchers.Default) {
        loadSeasonsBody(series)
    }

    /**
     * Header actions are forwarded to uiActions, and ItemReferenceSelected is ignored. The
     * description starts Collapsed. Cast, crew and tags fall back to empty lists when the item is
     * not a MetadataHolder or has no metadata.
     */
    internal fun buildItemDetailsViewStateFromItem(item: Item): ItemDetailsView.State {
        return ItemDetailsView.State(
            headerState = ItemHeaderViewStateFactory.from(
                itemContext = ItemContext(item),
                onAction = {
                    when (it) {
                        is ItemHeaderView.State.Action.MetadataSelected -> uiActions?.showMetadataSearch(it.metadata)
                        ItemHeaderView.State.Action.OptionsSelected -> uiActions?.showOptionsDialogForItem(ItemContext(item))
                        is ItemHeaderView.State.Action.ItemReferenceSelected -> { }
                    }
                }
            ),
            description = SpannableString(item.descriptionHtml),
            expandState = ItemDetailsView.State.ExpandState.Collapsed,
            castCrewList = ((item as? MetadataHolder)?.metadata?.cast)
                ?: emptyList(),
            directorWriterProducerList = ((item as? MetadataHolder)?.metadata?.crew)
                ?: emptyList(),
            tagsList = ((item as? MetadataHolder)?.metadata?.tags)
                ?: emptyList(),
            onAction = {
                when (it) {
                    is ItemDetailsView.State.Action.MetadataSelected -> uiActions?.showMetadataSearch(it.searchableMetadata)
                    is ItemDetailsView.State.Action.ExpandButtonPressed -> when (it.currentState) {
                        // The expand button flips between Collapsed and Expanded, while
                        // AlwaysExpanded ignores presses.
                        ItemDetailsView.State.ExpandState.Collapsed -> updateDescriptionExpandedState(ItemDetailsView.State.ExpandState.Expanded)
                        ItemDetailsView.State.ExpandState.Expanded -> updateDescriptionExpandedState(ItemDetailsView.State.ExpandState.Collapsed)
                        ItemDetailsView.State.ExpandState.AlwaysExpanded -> { /* do nothing */ }
                    }
                }
            }
        )
    }

    private fun updateDescriptionExpandedState(expandState: ItemDetailsView.State.ExpandState) {
        // This is a no-op when the state is unchanged. If there is no current view state, copy on
        // null leaves the value null.
        if (expandState == _itemDetailsViewState.value?.expandState) {
            return
        }
        _itemDetailsViewState.value = _itemDetailsViewState.value?.copy(expandState = expandState)
    }

    internal fun loadCallToActions(item: Item, config: CallToActionFactory.Config? = null) {
        // Cancelling the earlier job means only the latest request can publish call-to-actions.
        // The optional config carries the selected season.
        loadCtaJob?.cancel()
        loadCtaJob = viewModelScope.launch(Dispatchers.Default) {
            loadCallToActionsBody(item, config, this@ItemDetailsViewModel)
        }
    }

    internal fun onCallToActionButtonPressed(callToAction: CallToAction) {
        when (callToAction) {
            is CallToAction.Authenticate,
            is CallToAction.CompleteRegistration,
            is CallToAction.HowToWatch,
            is CallToAction.PendingPurchase,
            is CallToAction.Purchase,
            is CallToAction.Subscribe -> {
                // Purchase-type actions are held back when the parental gate is on. The pair
                // (true, action) is posted instead so the host can show the gate. Assigning to
                // LiveData.value must happen on the main thread.
                if (ParentalGateInteractor.isParentalGateEnabled()) {
                    _shouldOpenParentalGateLiveData.value = Pair(true, callToAction)
                } else {
                    // Routing uses the collection detail screen as the analytics source, the same
                    // as navigateToTarget.
                    val router = CallToActionRouter(Screen.COLLECTION_DETAIL)
                    val target = router.getTargetFor(callToAction)
                    uiActions?.navigateTo(target)
                }
            }
            is CallToAction.ResumeWatching -> uiActions?.onStartWatchingPressed(callToAction.itemContext)
            is CallToAction.StartOver -> uiActions?.onStartWatchingPressed(callToAction.itemContext)
            is CallToAction.SetReminder -> uiActions?.setReminder(callToAction.itemContext)
            is CallToAction.HowToUpgrade,
            is CallToAction.PreOrdered,
            is CallToAction.WatchLive -> { }
            is CallToAction.StartWatching -> uiActions?.onStartWatchingPressed(callToAction.itemContext)
        }
    }

    /**
     * Performs the same routing as the ungated branch, so a gated action can be sent on later.
     */
    fun navigateToTarget(callToAction: CallToAction) {
        val router = CallToActionRouter(Screen.COLLECTION_DETAIL)
        val target = router.getTargetFor(callToAction)
        uiActions?.navigateTo(target)
    }

    /**
     * Launches the season load on Dispatchers.Default and returns its Job.
     */
    private fun loadSelectedSeason(series: Item, seasonId: Long) =
        viewModelScope.launch(Dispatchers.Default) {
            loadSelectedSeasonBody(seasonId, this@ItemDetailsViewModel, series)
        }

    fun reloadCallToActions() {
        // This does nothing without a loaded item. When a season is selected, its id is passed as
        // config so the actions reflect that season.
        itemContext.value?.item?.let {
            val config =
                selectedSeasonId?.let { seasonId -> CallToActionFactory.Config(seasonId) }
            loadCallToActions(it, config)
        }
    }

    override fun onCleared() {
        // Only the Rx subscription is disposed here; viewModelScope coroutines are cancelled by
        // the lifecycle library when the view model is cleared.
        disposable?.dispose()
        super.onCleared()
    }

    /**
     * Callbacks that the host screen implements for navigation, playback, dialogs and errors.
     */
    interface UiActions {

        fun onItemsListAction(itemsListAction: ItemsListAction)
        fun onStartWatchingPressed(itemContext: ItemContext<OttVideo>)
        fun navigateTo(navigationTarget: NavigationTarget)
        fun showOptionsDialogForItem(itemContext: ItemContext<*>)
        fun setReminder(itemContext: ItemContext<*>)
        fun showMetadataSearch(searchableMetadata: SearchableMetadata)
        fun showErrorMessage(error: Exception)

    }

    /**
     * Custom factory to allow constructor arguments to the ViewModel
     */
    class Factory(
        private val hideDetailsSection: Boolean
    ) : ViewModelProvider.Factory {
        /**
         * Builds an ItemDetailsViewModel with the stored flag whatever modelClass is requested,
         * hence the unchecked cast.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ItemDetailsViewModel(hideDetailsSection) as T
        }
    }

}
