/*
 * Hosts a video's screen: the player, a details list with the playlist, and a comments tab, all
 * driven by VideoDetailsViewModel. The model talks back through videoDetailsUiActions. That field
 * is set on the model in onCreate and cleared in onDestroy only when the fragment is really
 * leaving. expand and collapse switch between full screen and a bottom bar. They also toggle a
 * back callback that expands the bar, and tell each listening fragment of the activity.
 * onViewCreatedCollector, given the fragment, collects the model's flows into the views, each in
 * its own coroutine.
 */
package tv.vhx.video

import android.graphics.Rect
import android.media.MediaCodec
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import androidx.paging.PagingData
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.Screen
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.SetReminderController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.controllers.access.GateAction
import tv.vhx.databinding.VideoPlayerLayoutBinding
import tv.vhx.dialog.showDialogMessage
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.interactors.parentalgate.ParentalGateInteractor
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationOptions
import tv.vhx.navigation.NavigationTarget
import tv.vhx.navigation.navigationController
import tv.vhx.routing.GateActionRouter
import tv.vhx.ui.ItemActionsDialog
import tv.vhx.ui.dialog.SortItemsDialogFactory
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.listing.ItemDetailsAdapter
import tv.vhx.ui.item.listing.ItemsListAction
import tv.vhx.ui.item.listing.ItemsPagingAdapter
import tv.vhx.ui.item.listing.header.ItemsListHeader
import tv.vhx.util.ConnectivityHelper
import tv.vhx.util.DeepLinkHelper
import tv.vhx.video.metadata.MetadataSearchFragment
import tv.vhx.video.player.PlayerAdapter
import tv.vhx.video.player.PlayerView

/**
 * The phone's video screen: the player on top and under it the video's details with its playlist
 * (up next), or its comments. It collapses to a bar at the bottom while a metadata search is shown.
 * A video the user may not watch sends them to its gate.
 */
class VideoDetailsFragment : Fragment() {

    companion object {
        /**
         * Bundle keys for the arguments; a missing id reads as 0 in loadVideoFromBundle.
         */
        const val VIDEO_ID = "videoId"
        private const val LIVE_EVENT_ID = "liveEventId"
        private const val CONTEXT_PARENT = "contextParent"
        private const val DISPLAY_OPTIONS = "displayOptions"
        private const val CLOSE_CLICK_DELAY_MILLIS = 500L

        fun newInstance(
            videoId: Long?,
            contextParent: ContextParent?,
            deepLinkParameters: DeepLinkHelper.DeepLinkParameters? = null,
            displayOptions: Array<NavigationOptions> = emptyArray()
        ) = VideoDetailsFragment().apply {
            // A null contextParent falls back to the one in the deep link parameters. A null
            // videoId is stored as null, which loadVideoFromBundle reads as 0, so the screen
            // closes.
            arguments = bundleOf(
                VIDEO_ID to videoId,
                CONTEXT_PARENT to (contextParent ?: deepLinkParameters?.contextParent),
                DISPLAY_OPTIONS to displayOptions
            )
        }

        /**
         * Only the live event id is stored; loadVideoFromBundle checks it before the video id.
         */
        fun newInstanceForLiveEvent(liveEventId: Long, contextParent: ContextParent?) = VideoDetailsFragment().apply {
            arguments = bundleOf(LIVE_EVENT_ID to liveEventId, CONTEXT_PARENT to contextParent)
        }
    }

    /**
     * Told when the screen expands, collapses to its bar, or goes away.
     */
    interface VideoDetailUiStateListener {
        enum class UiState { EXPANDED, COLLAPSED, DISMISSED }

        fun onVideoDetailUiStateChanged(currentState: UiState)
    }

    /**
     * Asked to play again, as after the concurrent-viewing dialog.
     */
    fun interface OnTryAgainListener {
        fun onTryPlayAgain()
    }

    object State {
        /**
         * message is another name for description.
         */
        data class DialogValues(val title: String, val description: String) {
            val message: String
                get() = description
        }
    }

    private val contextParent: ContextParent?
        get() = arguments?.getParcelable(CONTEXT_PARENT)

    /**
     * True when any display option passed to newInstance marks a trailer. A trailer hides the
     * details rows and the tab bar.
     */
    private val isTrailer: Boolean
        get() = arguments?.getParcelableArray(DISPLAY_OPTIONS).orEmpty().any { (it as? NavigationOptions)?.isTrailer == true }

    private val ownerDelegate = lazy(LazyThreadSafetyMode.NONE, ViewModelOwnerProducer { this })

    /**
     * The factory reads contextParent and isTrailer from the arguments when the model is first
     * created.
     */
    val model: VideoDetailsViewModel by ViewModelLazy(
        VideoDetailsViewModel::class,
        ViewModelStoreProducer(ownerDelegate),
        { VideoDetailsViewModel.Factory(contextParent, isTrailer) },
        CreationExtrasProducer(null, ownerDelegate)
    )

    /**
     * Shared with CommentsTabCallback, which flips isPosting. onViewCreatedCollector hides the
     * comments tab button while this is null and renders the tab otherwise.
     */
    internal val _commentsTabState = MutableStateFlow<VideoDetailTab.CommentsTab.State?>(null)

    internal lateinit var playerBinding: VideoPlayerLayoutBinding
    internal val detailsAdapter = ItemDetailsAdapter()
    internal val itemsAdapter = ItemsPagingAdapter(::onItemsListAction)
    /**
     * Held only while the view exists; onDestroyView drops it, so later pages and states are not
     * sent to an old view.
     */
    internal var commentsTab: VideoDetailTab.CommentsTab? = null

    /**
     * The last state given to notifyUiState. It decides whether onResume sends a screen event and
     * whether loading a video expands the screen.
     */
    private var uiState = VideoDetailUiStateListener.UiState.EXPANDED

    /**
     * Enabled only while collapsed, so back expands the bar instead of leaving. It is registered
     * in onCreate with this fragment as lifecycle owner.
     */
    private val collapsedBackCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            videoDetailsUiActions.expand()
        }
    }

    /**
     * Handed to the activity while resumed; it restarts playback through the model.
     */
    private val tryAgainListener = OnTryAgainListener { model.startPlayback() }

    private val answerResultObserver = Observer<ParentalGateInteractor.AnswerResult> {
        if (it.isCorrect) {
            // The pending call to action is read now, before the gate closes, and navigated to
            // once it has closed.
            val pendingCallToAction = model.shouldOpenParentalGateLiveData.value?.second
            ParentalGateInteractor.executeActionAfterParentalGateIsClosed(parentFragmentManager) {
                pendingCallToAction?.let(model::navigateToTarget)
            }
        }
    }

    val videoDetailsUiActions: VideoDetailsViewModel.UiActions = object : VideoDetailsViewModel.UiActions {

        override fun close() {
            // Playback stops and listeners hear DISMISSED even when the fragment is no longer
            // added.
            model.playbackControlGlue.stop()
            notifyUiState(VideoDetailUiStateListener.UiState.DISMISSED)
            if (!isAdded) return
            val fragmentManager = parentFragmentManager
            val name = tag
            // If a back stack entry carries this fragment's tag, the stack is popped to and
            // including it. Otherwise the fragment alone is removed, and commitAllowingStateLoss
            // lets that go through even after the state is saved.
            if ((0 until fragmentManager.backStackEntryCount).any { fragmentManager.getBackStackEntryAt(it).name == name }) {
                fragmentManager.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            } else {
                fragmentManager.beginTransaction().remove(this@VideoDetailsFragment).commitAllowingStateLoss()
            }
        }

        override fun openCollectionDetails(collectionId: Long, isCategory: Boolean) {
            navigation?.navigateToFragment(CollectionDetailsFragment.newInstance(collectionId), collectionId.toString())
        }

        override fun openMetadataSearch(metadata: SearchableMetadata) {
            // 0 while no video is loaded yet.
            val videoId = model.videoContext.value?.item?.id ?: 0L
            val existing = activity?.supportFragmentManager?.findFragmentByTag(MetadataSearchFragment.TAG) as? MetadataSearchFragment
            // An open search gets the new metadata instead of a second search screen; either way,
            // this screen then collapses to its bar.
            if (existing != null) {
                existing.setMetadata(metadata, videoId, AnalyticsItemType.Video, contextParent)
            } else {
                val fragment = MetadataSearchFragment.newInstance(metadata, videoId, AnalyticsItemType.Video, contextParent)
                fragment.startObserving()
                navigation?.navigateToFragment(fragment, MetadataSearchFragment.TAG)
            }
            collapse()
        }

        override fun onNewVideoRect(videoRect: Rect) {
            // Skips a zero-width rect, which would divide by zero. It also skips calls before the
            // view exists, when playerBinding may not be set yet.
            if (videoRect.width() <= 0 || view == null) return
            playerBinding.root.layoutParams = playerBinding.root.layoutParams.apply {
                // Keeps the video's shape at the player's current width. A 1080-pixel-wide player
                // with a 1920×800 rect gets 1080×800/1920 = 450 pixels of height.
                height = playerBinding.root.width * videoRect.height() / videoRect.width()
            }
        }

        override fun showPostCommentErrorMessage(message: String) {
            showDialogMessage(null, message) {}
        }

        override fun onAccessDenied(accessDenied: AccessResult.AccessDenied) {
            // A purchase requirement is handled in a coroutine tied to the view. Other denials
            // become a gate target through GateAction and GateActionRouter, which is navigated to
            // on the main thread. Errors on that path are ignored.
            if (accessDenied is AccessResult.AccessDenied.RequiresPurchase) {
                viewLifecycleOwner.lifecycleScope.launch { navigateAfterAccessDenied(accessDenied, this@VideoDetailsFragment) }
                return
            }
            GateAction.Factory(BrandInteractor.siteApiClient).from(accessDenied)
                .map { GateActionRouter(Screen.VIDEO_MOBILE).getTargetFor(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onSuccess = ::navigateTo, onError = {})
        }

        override fun showSortItemsDialog() {
            // Needs a context, so nothing shows while the fragment is detached.
            val context = context ?: return
            // The chosen ordering is written back to the model.
            SortItemsDialogFactory.show(context, SortItemsDialogFactory.State(
                model.ordering, SortItemsDialogFactory.Ordering.values().toList()
            ) { model.ordering = it })
        }

        override fun showActionsDialog(
            itemContext: ItemContext<*>,
            actions: List<ItemActionsController.Action>,
            onAccessDenied: (AccessResult.AccessDenied) -> Unit
        ) {
            val context = context ?: return
            with(ItemActionsDialog) {
                context.showActionsDialog(model.itemActionsController, itemContext, actions, onAccessDenied = onAccessDenied)
            }
        }

        override fun setReminder(itemContext: ItemContext<*>) {
            context?.let { SetReminderController(it).forItem(itemContext) }
        }

        override fun navigateTo(navigationTarget: NavigationTarget) {
            navigation?.navigateTo(navigationTarget)
        }

        override fun showHdcpErrorMessage(cryptoException: MediaCodec.CryptoException, onDismiss: () -> Unit) {
            // The crypto exception is not used; only the fixed title and message show.
            showDialogMessage(getString(R.string.video_player_hdcp_error_title_text), getString(R.string.video_player_hdcp_error_message_text), onDismiss)
        }

        override fun expand(dispatchScreenEvent: Boolean, endAction: () -> Unit) {
            // Restores full height and the player, and shows the tab bar unless this is a trailer.
            // With no view, only the back callback, the event and the listeners change.
            view?.let { view ->
                view.layoutParams = view.layoutParams?.apply { height = ViewGroup.LayoutParams.MATCH_PARENT }
                playerBinding.playerView.isVisible = true
                playerBinding.collapsedBar.isVisible = false
                view.findViewById<View>(R.id.video_details_tabs).isVisible = !isTrailer
                view.findViewById<View>(R.id.video_details_tab_content).isVisible = true
            }
            collapsedBackCallback.isEnabled = false
            // dispatchScreenEvent decides whether analytics hear about the screen again.
            if (dispatchScreenEvent) sendScreenEvent()
            notifyUiState(VideoDetailUiStateListener.UiState.EXPANDED)
            // endAction runs right away, after the listeners are told.
            endAction()
        }

        override fun collapse(endAction: () -> Unit) {
            // Wraps to the bar's height and, in a FrameLayout parent, sits at the bottom; the
            // player and both tab areas hide.
            view?.let { view ->
                view.layoutParams = view.layoutParams?.apply {
                    height = ViewGroup.LayoutParams.WRAP_CONTENT
                    (this as? FrameLayout.LayoutParams)?.gravity = Gravity.BOTTOM
                }
                playerBinding.playerView.isVisible = false
                playerBinding.collapsedBar.isVisible = true
                view.findViewById<View>(R.id.video_details_tabs).isVisible = false
                view.findViewById<View>(R.id.video_details_tab_content).isVisible = false
            }
            collapsedBackCallback.isEnabled = true
            notifyUiState(VideoDetailUiStateListener.UiState.COLLAPSED)
            endAction()
        }
    }

    private val navigation: NavigationController?
        get() = context?.navigationController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The model calls back through this, so it is set here, before the view exists.
        model.uiActions = videoDetailsUiActions
        requireActivity().onBackPressedDispatcher.addCallback(this, collapsedBackCallback)
        // A model kept across recreation already has its video, so the arguments are loaded only
        // the first time.
        if (model.videoContext.value == null) loadVideoFromBundle(requireArguments())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_video_details, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        playerBinding = VideoPlayerLayoutBinding.inflate(layoutInflater, view.findViewById(R.id.player_container), true)
        playerBinding.root.layoutParams = playerBinding.root.layoutParams.apply {
            // Starts at 16:9 of the screen width, for example 1080 wide gives 607 high, until
            // onNewVideoRect sets the video's own shape.
            height = resources.displayMetrics.widthPixels * 9 / 16
        }
        playerBinding.playerView.onAction = ::onPlayerAction
        playerBinding.playerView.onTap = { model.playbackControlGlue.showControls() }
        // The error view hides on its action; a cast error does not restart playback.
        playerBinding.videoErrorView.actionPressed = { errorType ->
            playerBinding.videoErrorView.hide()
            if (errorType != VideoErrorView.ErrorType.CAST) model.startPlayback()
        }
        playerBinding.collapsedBar.setOnClickListener { videoDetailsUiActions.expand() }
        playerBinding.collapsedCloseButton.setOnClickListener(
            CloseClickListener(playerBinding.collapsedCloseButton, CLOSE_CLICK_DELAY_MILLIS, this)
        )

        val itemContentView = view.findViewById<ItemContentView>(R.id.item_content_view)
        itemContentView.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(view.context)
        // A trailer hides the details rows. The list starts visible and the comments tab hidden.
        itemContentView.setState(ItemContentView.State(detailsAdapter, itemsAdapter, hideDetails = isTrailer))
        val commentsTab = VideoDetailTab.CommentsTab(view.context).also { commentsTab = it }
        commentsTab.isVisible = false
        view.findViewById<ViewGroup>(R.id.video_details_tab_content).addView(commentsTab)
        view.findViewById<View>(R.id.details_tab_button).setOnClickListener { selectTab(showComments = false) }
        view.findViewById<View>(R.id.comments_tab_button).setOnClickListener { selectTab(showComments = true) }
        view.findViewById<View>(R.id.video_details_tabs).isVisible = !isTrailer

        // Opens the parental gate, tagged with the call to action's class name, when the model
        // asks with a target. Any value that is not a pair is ignored.
        model.shouldOpenParentalGateLiveData.observe(viewLifecycleOwner, FunctionObserver { value ->
            val (shouldOpen, callToAction) = value as? Pair<*, *> ?: return@FunctionObserver
            if (shouldOpen == true && callToAction != null) {
                ParentalGateInteractor.createParentalGateOrDoAction(navigation, tag = callToAction::class.java.name) {}
            }
        })
        // answerResultObserver then carries out the call to action once the answer is right.
        ParentalGateInteractor.answerResultLiveData.observe(viewLifecycleOwner, answerResultObserver)

        viewLifecycleOwner.lifecycleScope.launch { observeViewLifecycle(viewLifecycleOwner, this@VideoDetailsFragment) }
    }

    override fun onResume() {
        super.onResume()
        (activity as? tv.vhx.home.HomeActivity)?.setOnTryAgainListener(tryAgainListener)
        // An expanded screen reports a screen view on every resume.
        if (uiState == VideoDetailUiStateListener.UiState.EXPANDED) sendScreenEvent()
    }

    override fun onPause() {
        super.onPause()
        (activity as? tv.vhx.home.HomeActivity)?.removeOnTryAgainListener()
        // The play state is saved on every pause of the screen, not only when playback pauses.
        model.savePlayState()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        commentsTab = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only a real removal or a finishing activity stops playback and drops the callbacks;
        // otherwise both are kept.
        if (isRemoving || activity?.isFinishing == true) {
            model.playbackControlGlue.stop()
            model.uiActions = null
        }
    }

    /**
     * Shows the video or live event the bundle names; with neither, the screen closes.
     */
    fun loadVideoFromBundle(bundle: Bundle) {
        // Missing keys read as 0; a positive live event id wins over a video id.
        val liveEventId = bundle.getLong(LIVE_EVENT_ID)
        val videoId = bundle.getLong(VIDEO_ID)
        when {
            liveEventId > 0 -> model.loadLiveEvent(liveEventId)
            videoId > 0 -> model.loadVideo(videoId)
            else -> videoDetailsUiActions.close()
        }
        // A new video brings a collapsed screen back to full size.
        if (uiState == VideoDetailUiStateListener.UiState.COLLAPSED) videoDetailsUiActions.expand()
    }

    internal fun sendScreenEvent() {
        // Nothing is sent before a video is loaded.
        val video = model.videoContext.value ?: return
        AnalyticsClient.sendScreenEvent(Screen.VIDEO_MOBILE, video.item.id, AnalyticsItemType.Video, video.parent)
    }

    private fun notifyUiState(state: VideoDetailUiStateListener.UiState) {
        uiState = state
        // Only the top-level fragments of the activity's manager are told; nested fragments are
        // not.
        activity?.supportFragmentManager?.fragments
            ?.filterIsInstance<VideoDetailUiStateListener>()
            ?.forEach { it.onVideoDetailUiStateChanged(state) }
    }

    private fun selectTab(showComments: Boolean) {
        val view = view ?: return
        // Switching tabs only flips visibility, so each panel keeps its scroll position and draft.
        view.findViewById<View>(R.id.item_content_view).isVisible = !showComments
        commentsTab?.isVisible = showComments
    }

    private fun onPlayerAction(action: PlayerAdapter.Action) {
        val glue = model.playbackControlGlue
        when (action) {
            // Toggles a player that is playing or paused; a player that is neither starts playback
            // through the model.
            PlayerAdapter.Action.PlayPause -> if (glue.playerAdapter.isPlaying || glue.playerAdapter.isPaused) {
                glue.togglePlayPause()
            } else {
                model.startPlayback()
            }
            PlayerAdapter.Action.SkipNext -> model.skipNext()
            PlayerAdapter.Action.SkipPrevious -> model.skipPrevious(true)
            PlayerAdapter.Action.Subtitles -> {
                val state = model.playerViewState.value
                // With null first, tracks [a, b] cycle null → a → b → null. A selection not in the
                // list gives index -1, and so null.
                val tracks = listOf(null) + state.textTracks
                glue.selectTextTrack(tracks[(tracks.indexOf(state.selectedTextTrack) + 1) % tracks.size])
            }
        }
    }

    private fun onItemsListAction(action: ItemsListAction) {
        when (action) {
            is ItemsListAction.HeaderAction -> if (action.header is ItemsListHeader.SortListHeader) {
                videoDetailsUiActions.showSortItemsDialog()
            }
            is ItemsListAction.ListItemAction -> when (val listItemAction = action.listItemAction) {
                is VHXListItemHolder.ListItemAction.Selected -> {
                    // Only videos load here. The current video's id is pushed onto the model's
                    // history stack before the new video loads.
                    val video = listItemAction.itemContext.item as? OttVideo ?: return
                    model.videoContext.value?.item?.id?.let { model.videoHistoryBackStack.push(it) }
                    model.loadVideo(video.id, true)
                }
                is VHXListItemHolder.ListItemAction.OptionsSelected -> {
                    val itemContext = listItemAction.itemContext
                    // Offers the actions unlocked for that item.
                    videoDetailsUiActions.showActionsDialog(
                        itemContext, ItemActionsController.getUnlockedActions(itemContext), OnAccessDeniedAction(videoDetailsUiActions)
                    )
                }
            }
        }
    }
}

/**
 * What the screen shows while its view is started: the model's states, each on its own view.
 */
internal suspend fun onViewCreatedCollector(fragment: VideoDetailsFragment): Unit = coroutineScope {
    val model = fragment.model
    launch { model.itemDetailsViewState.collect { fragment.detailsAdapter.state = it } }
    launch { model.collapsedDetailsViewState.collect { updateCollapsedDetails(it, fragment) } }
    launch { model.dialogMessage.collect { showDialogValues(it, fragment) } }
    launch { model.commentsController.collect { updateCommentsTab(it, fragment) } }
    launch { model.playlist.collect { PlaylistLoadedUpdater(model).onPlaylistLoaded(it) } }
    // collectLatest cancels a submission still running when new data arrives, so the newest pages
    // win.
    launch { model.itemContentFlow.collectLatest { fragment.itemsAdapter.submitData(it) } }
    // Pages are dropped while there is no comments tab view.
    launch { model.commentsPagerFlow.collectLatest { fragment.commentsTab?.submitData(it) } }
    launch {
        fragment._commentsTabState.collect { state ->
            fragment.view?.findViewById<View>(R.id.comments_tab_button)?.isVisible = state != null
            state?.let { fragment.commentsTab?.render(it) }
        }
    }
    launch {
        model.playerViewState.collect { state ->
            fragment.playerBinding.playerView.render(state, model.playbackControlGlue.playerAdapter)
            // Any player error shows the error view, typed by the network access at that moment.
            if (state.error != null) fragment.playerBinding.videoErrorView.showAs(errorTypeNow())
        }
    }
    launch {
        // Whenever playback stops or ends, its position goes to the API.
        model.playerViewState.distinctUntilChangedBy { it.playbackState }.collect { state ->
            if (state.playbackState == PlayerView.PlaybackState.PAUSED || state.playbackState == PlayerView.PlaybackState.ENDED) {
                // A change in other fields while paused passes the filter unsaved, so the state
                // saves once per pause or end.
                model.savePlayState()
            }
        }
    }
    launch {
        // A null reason hides the error view, so clearing the failure clears the screen.
        model.playbackFailureReason.collect { reason ->
            if (reason != null) fragment.playerBinding.videoErrorView.showAs(errorTypeNow()) else fragment.playerBinding.videoErrorView.hide()
        }
    }
}

/**
 * Without network access, errors show as network errors; otherwise they show as generic.
 */
private fun errorTypeNow(): VideoErrorView.ErrorType =
    if (ConnectivityHelper.hasNetworkAccess) VideoErrorView.ErrorType.GENERIC else VideoErrorView.ErrorType.NETWORK

/**
 * The playlist's pages as the screen lists them: the up-next header, then the videos.
 */
internal fun Flow<PagingData<Item>>.itemContentFlow(model: VideoDetailsViewModel): Flow<PagingData<ItemsPagingAdapter.ListItem>> {
    // The flow is cold, so each collection collects the playlist flow anew and hands every page to
    // VideoDetailsMapCollector along with this flow's collector.
    val source = this
    @Suppress("UNCHECKED_CAST")
    return flow<Any> { source.collect(VideoDetailsMapCollector(this, model)) } as Flow<PagingData<ItemsPagingAdapter.ListItem>>
}
