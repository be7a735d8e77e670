package tv.vhx.tv.details

import androidx.leanback.widget.Row
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.paging.InvalidatingPagingSourceFactory
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.paging.cachedIn
import androidx.paging.insertHeaderItem

import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.LatestVideoLiveStatus
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.ParentMetadata

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.withTimeout

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.controllers.UserController
import tv.vhx.extension.addToContainer
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.details.data.TvLiveEventRowsPagingSource
import tv.vhx.tv.details.data.TvMovieRowPagingSource
import tv.vhx.tv.details.data.TvOttProductRowsPagingSource
import tv.vhx.tv.details.data.TvPlaylistRowPagingSource
import tv.vhx.tv.details.data.TvSeriesRowPagingSource
import tv.vhx.tv.details.data.TvSingleVideosRowsPagingSource
import tv.vhx.tv.details.row.ItemDetailsOverviewRow
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToAction

class TvItemDetailsViewModel private constructor(
    /** Future [ItemContext] to be loaded once the view model is created. */
    private val itemContextSingle: Single<ItemContext<Item>>
) : ViewModel() {

    data class TvItemDetailsViewState(
        val itemContext: ItemContext<Item>? = null,
        val ctaList: List<CallToAction>? = null,
        val rowsPagingData: PagingData<Row> = PagingData.empty(),
        val isLoadingItem: Boolean = false,
        val isOnMyList: Boolean? = null,
        val latestVideoLiveStatus: LatestVideoLiveStatus? = null,
        val error: Throwable? = null
    ) {
        val item: Item? = itemContext?.item

        val contextParent: ContextParent? = itemContext?.parent
    }

    /** ******************
     * Private data **
     *****************/

    /** Overview row shown as the header of the page. Its actions are
     * updated whenever the ctas change.
     */
    internal var itemDetailsOverviewRow: ItemDetailsOverviewRow? = null

    /** Job that periodically polls the live status of a [LiveEvent]. */
    private var liveUpdatesJob: Job? = null

    /** list of disposable objects to be disposed when the viewmodel is destroyed. */
    private val disposables = CompositeDisposable()

    /** Internal StateFlow holding the state of the data displayed on the page. */
    val _itemViewState = MutableStateFlow(TvItemDetailsViewState())


    /** Observable [StateFlow] that the UI can watch for data updates. */
    val itemViewState: StateFlow<TvItemDetailsViewState> = _itemViewState

    private val item: Item? get() = _itemViewState.value.itemContext?.item

    /** ***************************
     * Private utility functions **
     **************************/

    /** Simple factory that accepts a [Single] of [ItemContext] and returns an
     * initialized [TvItemDetailsViewModel]
     */
    class Factory(private val itemContextSingle: Single<ItemContext<Item>>) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return TvItemDetailsViewModel(itemContextSingle) as T
        }
    }

    /** Update the item view state with the function that is passed in. This will
     * pass in its current state and will update the observable item view state
     * accordingly.
     */
    private fun updateItemViewState(stateUpdater: (TvItemDetailsViewState) -> TvItemDetailsViewState) {
        // updateAndGet applies the updater atomically, retrying it on a concurrent change, so
        // callers on different dispatchers never overwrite each other's changes.
        val newState = _itemViewState.updateAndGet(stateUpdater)
        // CTA actions are pushed to the overview row on the main thread because it is a Leanback
        // UI object, while this updater is often called from Default or IO dispatchers.
        if (newState.ctaList != null) {
            viewModelScope.launch(Dispatchers.Main) {
                itemDetailsOverviewRow?.updateActions(newState.ctaList, newState.isOnMyList)
            }
        }
    }

    /** Loads the ctas and the My List status for the supplied [itemContext]. */
    private fun loadCtasAndMyListStatus(
        itemContext: ItemContext<*>,
    ) = viewModelScope.launch(Dispatchers.Default) {
        loadCtasAndMyListStatusFor(itemContext, this@TvItemDetailsViewModel)
    }

    /** Creates a paging source that has no rows. */
    private val emptySourceFactory = {
        object : PagingSource<Int, Row>() {
            override fun getRefreshKey(state: PagingState<Int, Row>): Int? = null

            override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Row> =
                LoadResult.Page(data = emptyList(), prevKey = null, nextKey = null)
        }
    }

    /**
     * Each invalidate() makes the pager call this block again, so the source always reflects the
     * item held in state at that moment; with no item it yields an empty source.
     */
    private val rowsPagingSourceFactory: InvalidatingPagingSourceFactory<Int, Row> = InvalidatingPagingSourceFactory {
        (item as? Collection)?.let { collection ->
            when (collection.type) {
                CollectionType.PLAYLIST -> {
                    // The cast is unchecked; it relies on the item already being a Collection,
                    // which the surrounding let guarantees.
                    TvPlaylistRowPagingSource(_itemViewState.value.itemContext as ItemContext<Collection>)
                }
                CollectionType.SERIES -> {
                    TvSeriesRowPagingSource(collection)
                }
                CollectionType.MOVIE -> {
                    TvMovieRowPagingSource(collection)
                }
                else -> {
                    TvSingleVideosRowsPagingSource(collection)
                }
            }
        } ?: when (val item = item) {
            is OTTProduct -> TvOttProductRowsPagingSource(ottProduct = item)
            is LiveEvent -> TvLiveEventRowsPagingSource(liveEvent = item)
            else -> emptySourceFactory()
        }
    }

    /**
     * Because pageSize is 0, the row sources decide how many rows each load returns.
     */
    private val rowsPagingDataFlow = Pager(
        PagingConfig(
            pageSize = 0,
            prefetchDistance = 5,
            enablePlaceholders = false
        ),
        pagingSourceFactory = rowsPagingSourceFactory
    ).flow
        .map { pagingData ->
            // Keep the overview row as the header of the rows
            itemDetailsOverviewRow?.let { pagingData.insertHeaderItem(item = it) } ?: pagingData
        }
        .cachedIn(viewModelScope)

    /** ********************
     * Public Functions **
     *******************/
    val screen: Screen
        get() {
            // Videos report the video detail screen; every other item, including an item that has
            // not loaded yet, reports the collection detail screen.
            return if (itemViewState.value.itemContext?.item is OttVideo) {
                Screen.VIDEO_TV_DETAIL
            } else {
                Screen.COLLECTION_DETAIL
            }
        }

    /**
     * The screen is captured once, on first access; if the item is not yet loaded then, the router
     * keeps the collection screen.
     */
    val itemRouter: ItemRouter by lazy {
        ItemRouter(
            screen = screen
        )
    }

    init {
        // refresh starts loading the item; the collector below then starts receiving rows once the
        // first invalidation provides a real source.
        refresh()
        viewModelScope.launch(Dispatchers.Default) {
            rowsPagingDataFlow.collect { rowsPagingData ->
                updateItemViewState { it.copy(rowsPagingData = rowsPagingData) }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Coroutine jobs are cancelled with viewModelScope; only Rx subscriptions need disposing
        // here.
        disposables.dispose()
    }

    /** This function uses the [itemContext] _without_ passing information from [itemContextSingle].
     * This should only be used in scenarioss where all information has already been fetched and
     * supplied to [itemViewState].
     */
    fun loadCtasAndMyListStatus() {
        itemViewState.value.itemContext?.let { itemContext ->
            loadCtasAndMyListStatus(itemContext)
        }
    }

    /** Toggle the My List status of the [Item].
     */
    fun toggleMyList(): Unit? =
        itemViewState.value.itemContext?.let { itemContext ->
            UserController.withMyListManager { myListManager ->
                val swapMyListStatus = { isOnMyList: Boolean ->
                    if (isOnMyList) {
                        myListManager.removeFromWatchlist(itemContext, screen)
                            .doOnError {
                                VHXApplication.showToast(R.string.general_actions_my_list_remove_error)
                            }
                    } else {
                        myListManager.addToWatchlist(itemContext, screen)
                            .doOnError {
                                VHXApplication.showToast(R.string.general_actions_my_list_add_error)
                            }
                    }.andThen(Single.just(!isOnMyList))
                }
                // The current status is read first, then flipped: an item on the list is removed,
                // otherwise added, and the result is the opposite of the read value.
                myListManager.isOnMyList(itemContext.item)
                    .flatMap(swapMyListStatus)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    // we currently don't care about the result of the set action, only if it
                    // was successful or not. `onError` will broadcast an error to the user
                    // and onSuccess will update the `isOnMyList` property.
                    .subscribeBy(
                        onError = {},
                        onSuccess = { nowInList ->
                            updateItemViewState { currentState ->
                                currentState.copy(
                                    isOnMyList = nowInList
                                )
                            }
                        }
                    ).addToContainer(disposables)
            }
        }

    /** Stops the automatic checking of [LiveEvent].
     */
    fun stopLiveCheck() {
        liveUpdatesJob?.cancel()
    }

    /** Starts the automatic checking of [LiveEvent] to see if there is an available Vimeo Live stream attached to the
     * liveEvent.
     */
    fun startLiveCheck() {
        liveUpdatesJob?.let { job ->
            // If we already have a running live status checking job, do not start a new one
            if (job.isActive) {
                // Returning keeps a single poller running, so repeated calls never stack parallel
                // requests.
                return
            }
        }
        liveUpdatesJob = viewModelScope.launch(Dispatchers.IO) {
            // The first status fetch happens only after one 20-second (20000 ms) delay, not
            // immediately.
            val refreshInterval = TimeUnit.SECONDS.toMillis(20)

            while (isActive) {
                delay(refreshInterval)

                try {
                    // Load the latest status of the LiveEvent
                    val liveEvent = item as? LiveEvent ?: return@launch
                    val liveEventStatus = BrandInteractor
                        .siteApiClient
                        .liveEvent(liveEvent.id)
                        .getStatus().await()

                    val previousLatestVideoId = itemViewState.value.latestVideoLiveStatus?.latestVideoId
                    val previousStatus = itemViewState.value.latestVideoLiveStatus?.liveStatus

                    // Update the state of the Page
                    updateItemViewState {
                        // Update the Live Event with the latest information
                        (it.item as? LiveEvent)?.latestVideo?.let { video ->
                            video.id = liveEventStatus.latestVideoId
                            // The latest video held in the item is changed in place, so any other
                            // holder of this LiveEvent sees the new id and status.
                            video.status = liveEventStatus.liveStatus
                            // Always set scheduled_at to null.
                            video.scheduledAt = null
                        }

                        // Store the fetched status and show the `WatchLive` CTA only while the stream is started
                        it.copy(
                            ctaList = (it.ctaList ?: emptyList()).toSet().run {
                                // Going through a Set keeps WatchLive from being added twice
                                // across polls, but it may reorder the existing CTAs.
                                if (liveEventStatus.liveStatus == LiveStatus.STARTED) plus(
                                    CallToAction.WatchLive
                                ) else minus(CallToAction.WatchLive)
                            }.toList(),
                            latestVideoLiveStatus = liveEventStatus
                        )
                    }

                    // Reload the rows only if the latest video id or its status changed
                    if (previousLatestVideoId != liveEventStatus.latestVideoId || previousStatus != liveEventStatus.liveStatus) {
                        // Rows are rebuilt only on a change, so an unchanged stream does not
                        // reload the page every 20 seconds.
                        rowsPagingSourceFactory.invalidate()
                    }
                } catch (e: Exception) {
                    // Ignore the failure and try again on the next interval
                }
            }
        }
    }

    fun refresh(): Job = viewModelScope.launch(Dispatchers.Default) {
        updateItemViewState { it.copy(isLoadingItem = true) }
        try {
            // The await is capped at ERROR_DELAY_MILLISECONDS (8000 ms); on expiry withTimeout
            // throws a TimeoutCancellationException, which is an Exception, so the catch below
            // records it as the page error instead of leaving the spinner on.
            val itemContext = withTimeout(ERROR_DELAY_MILLISECONDS) {
                itemContextSingle.await()
            }
            // The overview row must exist before the state update below, because the paging flow
            // and updateItemViewState both read it to insert the header and push CTA actions.
            itemDetailsOverviewRow = ItemDetailsOverviewRow(itemContext)
            val latestVideoLiveStatus =
                (itemContext.item as? LiveEvent)?.let { liveEvent ->
                    liveEvent.latestVideo?.let {
                        LatestVideoLiveStatus(
                            latestVideoId = it.id,
                            liveStatus = it.status
                        )
                    }.also { startLiveCheck() }
                }
            updateItemViewState { currentState ->
                currentState.copy(
                    itemContext = itemContext,
                    rowsPagingData = PagingData.empty<Row>().insertHeaderItem(
                        item = itemDetailsOverviewRow!!
                    ),
                    isLoadingItem = false,
                    latestVideoLiveStatus = latestVideoLiveStatus,
                    error = null
                )
            }
            // Invalidation has to come after itemContext is stored in the state, since the paging
            // source factory picks its source type from the current item.
            rowsPagingSourceFactory.invalidate()
            loadCtasAndMyListStatus()
            // The live check may already have been started by the also block above; startLiveCheck
            // returns early while a job is active, so this second call starts nothing new.
            if (itemContext.item is LiveEvent) {
                startLiveCheck()
            }
        } catch (error: Exception) {
            updateItemViewState {
                it.copy(
                    isLoadingItem = false,
                    error = error
                )
            }
        }
    }

    /**
     * Fetch the canonical collection of the current video and pass its [ParentMetadata] to [onLoad].
     * When the item has no canonical collection, [onLoad] is called with nulls.
     */
    fun loadParentMetaData(onLoad: (ParentMetadata?, Throwable?) -> Unit) {
        (itemViewState.value.item as? OttVideo)?.canonicalCollectionId?.let { collectionId ->
            // video has a parent, need to fetch the collection
            BrandInteractor.siteApiClient
                .collection(collectionId)
                .get()
                .subscribe { collection, error ->
                    if (collection != null) {
                        // Only the id and title of the canonical collection are passed on.
                        onLoad(ParentMetadata(id = collection.id, title = collection.title), null)
                    } else {
                        // The collection is null here, so error carries the failure from the
                        // request.
                        onLoad(null, error)
                    }
                }.addTo(disposables)
        } ?: onLoad(null, null)
    }

    companion object {
        private const val ERROR_DELAY_MILLISECONDS = 8000L
    }
}
