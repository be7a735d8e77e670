/*
 * Backs a video details screen. It loads a video by id, or a live event's latest video, and
 * publishes header, collapsed-header, call-to-action, playlist, comment and player state as flows,
 * while a lazily built PlaybackControlGlue drives playback. Every load goes through
 * internalLoadVideo, which fetches the item, resolves pre-order mode and rebuilds the view states.
 * It then starts the call-to-action, playlist and comment loads, and finally either starts
 * playback or only preloads playback info. Playback info comes from the offline copy first and
 * falls back to the remote API, and it is combined with a resume timecode. All Rx work shares one
 * CompositeDisposable that each new load clears, and a stack of earlier video ids lets the user
 * skip back.
 */
package tv.vhx.video

import android.graphics.Rect
import android.media.MediaCodec
import android.text.SpannableString
import androidx.annotation.StringRes
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asFlow
import androidx.lifecycle.viewModelScope
import androidx.paging.InvalidatingPagingSourceFactory
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.cachedIn
import androidx.paging.filter
import androidx.room.EmptyResultSetException
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.SimpleVimeoVideoPlayerListener
import com.valrebex.player.offline.completed
import com.valrebex.player.ott.api.OttClient
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttStreamProvider
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.Date
import java.util.Stack
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import retrofit2.HttpException
import tv.vhx.EspressoIdlingResource
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.item.listThumbnailOrBlank
import tv.vhx.api.models.item.descriptionHtml
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.live.LiveEventVideo
import tv.vhx.api.models.video.Video
import tv.vhx.comment.CommentsPagingAdapter
import tv.vhx.controllers.CommentsController
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.extension.debugLog
import tv.vhx.extension.isGeoBlockingException
import tv.vhx.home.HomeActivity
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.interactors.parentalgate.ParentalGateInteractor
import tv.vhx.navigation.NavigationTarget
import tv.vhx.routing.CallToActionRouter
import tv.vhx.ui.dialog.SortItemsDialogFactory
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.ItemDetailsView
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.ui.item.action.CallToActionButton
import tv.vhx.ui.item.action.CallToActionContainer
import tv.vhx.ui.item.action.CallToActionFactory
import tv.vhx.ui.item.header.ItemHeaderView
import tv.vhx.ui.item.header.ItemHeaderViewStateFactory
import tv.vhx.ui.item.isOnlyOnPreOrder
import tv.vhx.ui.item.listing.ItemsPagingAdapter
import tv.vhx.util.ConnectivityHelper
import tv.vhx.util.DateUtils
import tv.vhx.util.download.DLManager
import tv.vhx.util.download.offlineContentApi
import tv.vhx.video.playback.VHXPlayerService
import tv.vhx.video.player.PlaybackControlGlue
import tv.vhx.video.player.PlayerAdapter
import tv.vhx.video.player.PlayerView

/**
 * originalContextParent is the parent the screen was opened from; it is stamped into playback
 * extras and is stripped once the user moves to another video. isTrailer skips the details,
 * call-to-action, playlist and comment loading, and it is passed into each PlaybackInfo that
 * loadPlaybackInfo builds.
 */
class VideoDetailsViewModel(private val originalContextParent: ContextParent?, val isTrailer: Boolean) : ViewModel() {

    companion object {
        const val TAG = "VideoDetailsViewModel"
        /**
         * Timeouts in seconds, used only for the first load of a non-live video that the player is
         * not already on. Casting gets the longer limit.
         */
        private const val START_LOCAL_PLAYBACK_TIMEOUT = 15L
        private const val START_CAST_PLAYBACK_TIMEOUT = 25L
        /**
         * Passed to retry(), so a failed remote video fetch is attempted at most twice in total.
         */
        private const val VIDEO_INFO_FETCH_RETRY_COUNT = 1L
    }

    /**
     * Callbacks into the hosting view. The view model holds them as a nullable property, so each
     * call is silently skipped while no view is attached.
     */
    interface UiActions {
        fun close()
        fun openCollectionDetails(collectionId: Long, isCategory: Boolean = false)
        fun openMetadataSearch(metadata: SearchableMetadata)
        fun onNewVideoRect(videoRect: Rect)
        fun showPostCommentErrorMessage(message: String)
        fun onAccessDenied(accessDenied: AccessResult.AccessDenied)
        fun showSortItemsDialog()
        fun showActionsDialog(itemContext: ItemContext<*>, actions: List<ItemActionsController.Action>, onAccessDenied: (AccessResult.AccessDenied) -> Unit)
        fun setReminder(itemContext: ItemContext<*>)
        fun navigateTo(navigationTarget: NavigationTarget)
        fun showHdcpErrorMessage(cryptoException: MediaCodec.CryptoException, onDismiss: () -> Unit)
        fun expand(dispatchScreenEvent: Boolean = true, endAction: () -> Unit = {})
        fun collapse(endAction: () -> Unit = {})
    }

    /**
     * Every use in this class is a safe call, so leaving this null just drops UI requests.
     */
    var uiActions: UiActions? = null

    private val siteApiClient = BrandInteractor.getSiteApiClient()
    private val callToActionRouter = CallToActionRouter(Screen.VIDEO_MOBILE)
    /**
     * Holds null when the current video has comments disabled; loadComments replaces it on each
     * load or state rebuild.
     */
    private val _commentsController = MutableStateFlow<CommentsController?>(null)
    val commentsController: StateFlow<CommentsController?> = _commentsController
    private val preferences = VHXApplication.getPreferences()
    private val compositeDisposable = CompositeDisposable()

    /**
     * Ids of videos the user left through skipNext, most recent on top. While it is non-empty, the
     * player reports a previous item and contextParent no longer returns the original parent
     * unchanged.
     */
    val videoHistoryBackStack = Stack<Long>()

    /**
     * Stays null until a non-trailer video loads, and later code copies it to change the expand
     * state or the call-to-action container.
     */
    val _itemDetailsViewState = MutableStateFlow<ItemDetailsView.State?>(null)
    val itemDetailsViewState: StateFlow<ItemDetailsView.State?> = _itemDetailsViewState

    data class CollapsedDetailsViewState(val thumbnail: String = "", val title: String = "", val subtitle: String = "")

    private val _collapsedDetailsViewState = MutableStateFlow<CollapsedDetailsViewState?>(null)
    val collapsedDetailsViewState: StateFlow<CollapsedDetailsViewState?> = _collapsedDetailsViewState

    /**
     * Set for the pre-order "coming soon" dialog and for the "purchase unavailable" dialog in
     * onWatchAccessDenied.
     */
    val dialogMessage = MutableStateFlow<VideoDetailsFragment.State.DialogValues?>(null)

    private val _playbackFailureReason = MutableStateFlow<VHXPlayerService.Reason?>(null)
    val playbackFailureReason: StateFlow<VHXPlayerService.Reason?> = _playbackFailureReason

    /**
     * Posted only when a call to action that needs the parental gate is pressed while the gate is
     * enabled; the pair carries the pressed call to action along with the flag.
     */
    private val _shouldOpenParentalGateLiveData = MutableLiveData<Pair<Boolean, CallToAction?>>()
    val shouldOpenParentalGateLiveData = _shouldOpenParentalGateLiveData
    /**
     * All three flags start true. isLoading combines them but emits only the video flag, and
     * distinctUntilChanged keeps repeated true or false values from reaching collectors.
     */
    private val _isLoadingVideo = MutableStateFlow(true)
    val _isLoadingPlaylist = MutableStateFlow(true)
    private val _isLoadingCallToAction = MutableStateFlow(true)
    val isLoading = combine(
        _isLoadingVideo,
        _isLoadingPlaylist,
        _isLoadingCallToAction
    ) { isLoadingVideo, isLoadingPlaylist, isLoadingCta ->
        isLoadingVideo
    }.distinctUntilChanged()

    val _videoContext = MutableStateFlow<ItemContext<OttVideo>?>(null)
    val videoContext: StateFlow<ItemContext<OttVideo>?> = _videoContext

    /**
     * A null _preOrderMode means no load has resolved yet, and isOnPreOrderMode treats that the
     * same as disabled.
     */
    data class PreOrderMode(val isEnabled: Boolean = false, val releaseDate: Date? = null)
    private val _preOrderMode = MutableStateFlow<PreOrderMode?>(null)

    /**
     * The upcoming videos. The first element is what skipNext loads and what the player reports as
     * the next media. loadPlaylist resets it to null.
     */
    val _playlist = MutableStateFlow<List<OttVideo>?>(null)
    val playlist: StateFlow<List<OttVideo>?> = _playlist
    /**
     * The most recent source the playlist pager created, kept so that an ordering change or
     * loadPlaylist can invalidate it.
     */
    private var latestPlaylistSource: PagingSource<Int, Item>? = null

    /**
     * Each invalidate() makes the pager ask this lambda for a fresh source, built from the current
     * comments controller or an empty source when there is none.
     */
    private val commentsPagingSourceFactory = InvalidatingPagingSourceFactory<Int, CommentsPagingAdapter.CommentItem> {
        _commentsController.value?.createPagingSource() ?: EmptyCommentsPagingSource()
    }

    /**
     * Seeded from preferences and refreshed only through updateBlockedUsers. The stateIn helper
     * keeps it shared for five seconds after the last subscriber leaves.
     */
    private val _blockedUsersFlow = MutableStateFlow(VHXApplication.getPreferences().blockedUsers())
    private val blockedUsersFlow = _blockedUsersFlow.stateIn(_blockedUsersFlow.value)

    /**
     * The paged comments are cached before the blocked-user filter runs, so changing the blocked
     * set re-filters the cached pages without refetching them. For example, if user key X becomes
     * blocked, the combine step re-emits the same pages minus X's comments. The second cachedIn
     * lets all collectors share the filtered stream.
     */
    val commentsPagerFlow: Flow<PagingData<CommentsPagingAdapter.CommentItem>> = Pager(PagingConfig(pageSize = 0, prefetchDistance = 10, enablePlaceholders = false), null, commentsPagingSourceFactory).flow
        .cachedIn(viewModelScope)
        .combine(blockedUsersFlow) { commentsPagingData, blockedUsers -> commentsPagingData.filter { commentItem -> commentItem.userKey !in blockedUsers } }
        .cachedIn(viewModelScope)

    /**
     * Each time the pager needs a source, it builds a PlaylistPagingSource bound to this view
     * model and records it in latestPlaylistSource.
     */
    private val playlistPagerFlow = Pager(PagingConfig(pageSize = 0, prefetchDistance = 10, enablePlaceholders = false), null) {
        PlaylistPagingSource(this).also { latestPlaylistSource = it }
    }.flow.cachedIn(viewModelScope)

    /**
     * Maps the playlist paging data into adapter list items through the itemContentFlow extension,
     * cached in the view model scope.
     */
    val itemContentFlow: Flow<PagingData<ItemsPagingAdapter.ListItem>> = playlistPagerFlow.itemContentFlow(this).cachedIn(viewModelScope)

    private val _playerViewState = MutableStateFlow(PlayerView.State())
    val playerViewState: StateFlow<PlayerView.State> = _playerViewState

    /**
     * Answers the glue's questions from live state on every call, rather than from a snapshot
     * taken at construction.
     */
    private val mediaInfoProvider = object : PlaybackControlGlue.MediaInfoProvider {
        override fun isTrailer(): Boolean {
            return this@VideoDetailsViewModel.isTrailer
        }

        override fun hasPreviousMedia(): Boolean {
            return videoHistoryBackStack.isNotEmpty()
        }

        override fun hasNextMedia(): Boolean {
            // A null playlist, meaning it is still loading or was reset, counts as no next media.
            return _playlist.value?.isNotEmpty() ?: false
        }

        override fun nextMediaId(): Long? {
            return _playlist.value?.firstOrNull()?.id
        }

        override fun contextParent(): ContextParent? {
            return this@VideoDetailsViewModel.contextParent
        }
    }

    /**
     * The setter invalidates the playlist source only on a real change, so assigning the current
     * ordering again does not reload the list.
     */
    var ordering: SortItemsDialogFactory.Ordering = SortItemsDialogFactory.Ordering.Default
        set(value) {
            if (field != value) {
                field = value
                latestPlaylistSource?.invalidate()
            }
        }

    val itemActionsController = ItemActionsController { Screen.VIDEO_MOBILE }

    private val isOnPreOrderMode: Boolean
        get() = _preOrderMode.value?.isEnabled == true

    /**
     * Starts from the autoplay preference and is set to true whenever startPlayback runs.
     */
    var playbackRequested = VHXApplication.getPreferences().autoplay

    /**
     * Built on first access, so the application player is wrapped only when playback or metadata
     * first needs it. The adapter forwards video rect changes to the view, the glue writes into
     * _playerViewState, and crypto failures are routed to onCryptoException.
     */
    val playbackControlGlue: PlaybackControlGlue by lazy {
        PlaybackControlGlue(
            PlayerAdapter(VHXApplication.getPlayer()) { videoRect ->
                uiActions?.onNewVideoRect(videoRect)
            },
            _playerViewState,
            mediaInfoProvider,
            this::onCryptoException
        )
    }

    private var videoWatchedPlayerListener: VideoWatchedPlayerListener? = null

    /**
     * collectLatest re-runs playlistChanged for every new playlist value, including the null that
     * loadPlaylist sets.
     */
    init {
        viewModelScope.launch {
            playlist.collectLatest {
                playlistChanged()
            }
        }

        viewModelScope.launch {
            // drop(1) discards the first emission; for a LiveData that already holds a value, that
            // is its current value, so only later unlock changes reach unlockedProductsChanged.
            AccessApiClient.unlockedProductIdsLiveData.asFlow().drop(1).collectLatest {
                unlockedProductsChanged()
            }
        }
    }

    /**
     * The player comes from the application, so the watch listener is removed here, or the shared
     * player would keep calling into this cleared model.
     */
    override fun onCleared() {
        super.onCleared()
        videoWatchedPlayerListener?.let {
            VHXApplication.getPlayer().removeVideoPlayerListener(it)
        }
        compositeDisposable.clear()
    }

    /**
     * The access check runs on the io scheduler and only when the network is reachable. It asks
     * for the stream, and if that fails with an HttpException that maps to a playback Reason, it
     * throws that Reason, so an access problem beats the offline copy. The offline record is then
     * checked, and text tracks are zipped in, with a failed track fetch giving no subtitles.
     */
    private fun getOfflinePlaybackInfo(
        videoId: Long, isCasting: Boolean
    ): Single<PlaybackInfo> {
        // When online, stream access errors are raised before falling back to the offline copy
        val accessCheck = Completable.fromCallable {
            // Non-HTTP failures, and HTTP failures with no matching Reason, are swallowed here, so
            // offline playback still proceeds.
            if (ConnectivityHelper.hasNetworkAccess) {
                val result = runCatching { OttStreamProvider(videoId).getStream() }
                result.exceptionOrNull()?.let { error ->
                    (error as? HttpException)?.let { httpException ->
                        VHXPlayerService.Reason.fromHttpExceptionOrNull(httpException)
                    }?.let {
                        throw it
                    }
                }
            }
        }
        val videoDownload = DLManager.getVideoDownload(videoId)
        return accessCheck.subscribeOn(Schedulers.io()).andThen(offlineContentApi.get(videoId)).map { offlineVideo ->
            if (isCasting || videoDownload != null && !videoDownload.completed) {
                throw VHXPlayerService.Reason.OfflinePlaybackUnavailable
            } else if (videoDownload == null && offlineVideo.legacyPath?.removePrefix("file://")?.let { File(it).exists() } != true) {
                AnalyticsClient.logException(NullPointerException("Offline video file not found"))
                throw VHXPlayerService.Reason.FileNotFound
            }
            offlineVideo
        }.zipWith(
            offlineContentApi.getApiTextTracks(videoId).subscribeOn(Schedulers.io())
                .onErrorReturn { emptyList() }
        ) { offlineVideo, tracks ->
            offlineVideo.playbackInfoBuilder.setSubtitles(tracks).build()
        }
    }

    /**
     * The video fetch logs each failure and is retried once. Subtitles are fetched in parallel,
     * and a failed subtitle fetch gives an empty list. Bitrate and height caps come from the
     * stream-quality preference read when both results arrive.
     */
    private fun getRemotePlaybackInfo(videoId: Long): Single<PlaybackInfo> {
        return OttClient.getInstance().getOttVideo(videoId).subscribeOn(Schedulers.io()).doOnError {
            AnalyticsClient.logException(it)
        }.retry(VIDEO_INFO_FETCH_RETRY_COUNT).zipWith(
            siteApiClient.video(videoId).apiTextTracks().subscribeOn(Schedulers.io())
                .onErrorReturn { emptyList() }) { videoInfo, subtitles ->
            val streamQuality = VHXApplication.getPreferences().streamQuality
            videoInfo.playbackInfoBuilder.setSubtitles(subtitles)
                .setMaxBitrate(streamQuality.maxBitrate)
                .setMaxVideoHeight(streamQuality.maxVideoHeight).build()
        }
    }

    /**
     * Combines playback info (offline first, remote as fallback) with a start timecode, then
     * applies the trailer flag, context extras and a timeout.
     */
    private fun loadPlaybackInfo(video: OttVideo): Observable<PlaybackInfo> {
        val playerAdapter = playbackControlGlue.playerAdapter

        val isCasting = playerAdapter.isCasting
        val local = getOfflinePlaybackInfo(video.id, isCasting)
        // If casting and the adapter already holds info for this video, that info is reused. An
        // EmptyResultSetException (no offline row) or OfflinePlaybackUnavailable switches to
        // remote info. Any other error, such as FileNotFound or an access Reason, is passed on.
        val localInfoSingleObservable = local.onErrorResumeNext { error: Throwable ->
            val playbackInfo = playerAdapter.playbackInfo
            if (isCasting && playbackInfo != null && playbackInfo.videoId == video.id) {
                Single.just(playbackInfo)
            } else if (error is EmptyResultSetException
                || error == VHXPlayerService.Reason.OfflinePlaybackUnavailable
            ) {
                getRemotePlaybackInfo(video.id)
            } else {
                Single.error(error)
            }
        }.toObservable()

        val currentPlayedVideoId = playbackControlGlue.playerAdapter.playbackInfo?.videoId
        val isVideoAlreadyBeingPlayed = currentPlayedVideoId == video.id

        // The saved play state is fetched when the player is idle or holds a different video;
        // otherwise the current position is kept. The operators parse as (idle) || (different
        // video). For example, a saved timecode of 120 not completed starts at 120, while a
        // completed or failed play state starts at 0.
        val timecodeSingleObservable =
            if (!playerAdapter.isPlaying && !playerAdapter.isPaused || !isVideoAlreadyBeingPlayed) {
                siteApiClient.video(
                    video.id
                ).playState()
                    .map {
                        if (!it.completed) {
                            it.timecode
                        } else 0L
                    }
                    .onErrorReturn { 0L }
            } else {
                Single.just(playerAdapter.currentPosition)
            }.toObservable()

        // We only throw a timeout error for initial loads.
        val timeout =
            if (!isVideoAlreadyBeingPlayed && !video.isLiveVideo) {
                // For example, a new non-live video playing locally times out after 15 s and one
                // being cast after 25 s. A video already loaded, or any live video, gets
                // Long.MAX_VALUE, which in effect turns the timeout off.
                if (isCasting) START_CAST_PLAYBACK_TIMEOUT else START_LOCAL_PLAYBACK_TIMEOUT
            } else Long.MAX_VALUE

        // Both inputs are single-emission observables, so combineLatest emits once. The extras use
        // originalContextParent, not the contextParent getter.
        return Observable.combineLatest(
            localInfoSingleObservable, timecodeSingleObservable
        ) { playbackInfo, timecode ->
            val modifiedPlaybackInfo = PlaybackInfo.Builder(playbackInfo)
                .setInitialTime(timecode)
                .setIsTrailer(isTrailer)
            originalContextParent?.let { context ->
                modifiedPlaybackInfo.setExtras(mapOf(HomeActivity.CONTEXT_PARENT_ID_EXTRA to context.id, HomeActivity.CONTEXT_PARENT_TYPE_EXTRA to context.type))
            }
            modifiedPlaybackInfo.build()
        }.timeout(timeout, TimeUnit.SECONDS)
    }

    /**
     * Hands the info to the glue without starting its timer, so a later play starts quickly. If
     * loading fails, the glue is told with null instead.
     */
    private fun preLoadPlaybackInfo(video: OttVideo) {
        loadPlaybackInfo(video)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = { playbackControlGlue.notifyPlaybackInfoLoaded(it, startTimer = false) },
                onError = { playbackControlGlue.notifyPlaybackInfoLoaded(null, startTimer = false) })
            .addTo(compositeDisposable)
    }

    /**
     * Does nothing when no video is loaded. The adapter's current info is rebuilt with the new
     * initial time; if the adapter has none, null is passed and playback still starts.
     */
    fun restartPlayback(initialTimeCode: Long) {
        _videoContext.value?.item?.let { video ->
            with(playbackControlGlue) {
                val playbackInfo = playerAdapter.playbackInfo?.let { playbackInfo ->
                    PlaybackInfo.Builder(playbackInfo).setInitialTime(initialTimeCode).build()
                }
                notifyPlaybackInfoLoaded(playbackInfo, startTimer = true)
                startPlayback(video)
            }
        }
    }

    /**
     * On subscribe, the previous watch listener is removed, and a new one for this video is added
     * only on success. The glue's startPlayback runs only when the player is neither playing nor
     * paused, so an active session just receives the new info.
     */
    fun startPlayback() {
        _videoContext.value?.item?.let { video ->
            with(playbackControlGlue) {
                this@VideoDetailsViewModel.playbackRequested = true
                loadPlaybackInfo(video).observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { videoWatchedPlayerListener?.let(VHXApplication.getPlayer()::removeVideoPlayerListener) }
                    .subscribeBy(onNext = {
                        videoWatchedPlayerListener = VideoWatchedPlayerListener(video.id).also { VHXApplication.getPlayer().addVideoPlayerListener(it) }
                        notifyPlaybackInfoLoaded(it, startTimer = true)
                        if (!playerAdapter.isPlaying && !playerAdapter.isPaused) startPlayback(video)
                    }, onError = { error ->
                        _playerViewState.value = _playerViewState.value.copy(isLoading = false, playbackActions = mapOf(
                            PlayerAdapter.Action.PlayPause to true
                        ))
                        when (error) {
                            is VHXPlayerService.Reason.Unauthorized -> {
                                // An Unauthorized error on a live event that is still pending
                                // means the event has not started yet, so the scheduled-time
                                // message is shown instead of an access prompt.
                                if (video.isLiveVideo && video.liveStatus == LiveStatus.PENDING) {
                                    showMessage(getLiveEventScheduledMessage(video.scheduledAt))
                                } else {
                                    onWatchAccessDenied(onOnlyOnPreOrder = {
                                        dialogMessage.value = getComingSoonMessage(it)
                                    }, onError = {
                                        playerEventListener.onVideoPlayerError(it as? Exception)
                                    })
                                }
                            }
                            is VHXPlayerService.Reason -> {
                                // All other Reasons are published for the view to present.
                                _playbackFailureReason.value = error
                            }
                            else -> {
                            }
                        }
                    })
                    .addTo(compositeDisposable)
            }
        }
    }

    /**
     * Uses the scheduled-date text when a release date is known, and the unknown-date text
     * otherwise.
     */
    private fun getComingSoonMessage(releaseDate: Date?): VideoDetailsFragment.State.DialogValues {
        val releaseDateString = releaseDate?.let { DateUtils.getPreOrderFormattedTime(it) }
        return VideoDetailsFragment.State.DialogValues(title = VHXApplication.getContext()
            .getString(R.string.video_preorder_playback_failure_error_title_text), description = releaseDateString?.let {
            VHXApplication.getString(R.string.product_preorder_purchased_content_error_message_scheduled_date_text, it)
        } ?: VHXApplication.getContext()
            .getString(R.string.product_preorder_purchased_content_error_message_unknown_date_text))
    }

    /**
     * Appends the formatted start time on a new line when it is known, and uses the no-date text
     * otherwise.
     */
    private fun getLiveEventScheduledMessage(releaseDate: Date?): String {
        return releaseDate?.let {
            VHXApplication.getContext().getString(R.string.video_player_live_event_scheduled_text) + "\n" + DateUtils.getLiveEventScheduledFormattedTime(it)
        } ?: VHXApplication.getContext().getString(R.string.video_player_live_event_scheduled_no_date_text)
    }

    /**
     * Live videos and an empty screen are skipped. Position and duration are sent in whole
     * seconds, and a failure is only logged.
     */
    fun savePlayState() {
        val item = videoContext.value?.item
        if (item == null || item.isLiveVideo) {
            return
        }
        val currentSeconds = _playerViewState.value.currentTime.seconds
        val durationSeconds = _playerViewState.value.videoDuration.seconds
        siteApiClient.video(item.id).updatePlayState(currentSeconds, durationSeconds).subscribeBy(onError = {
            TAG.debugLog("PlayState update FAILED", it)
        }, onComplete = {
            TAG.debugLog("PlayState updated, current: $currentSeconds")
        }).addTo(compositeDisposable)
    }

    /**
     * When the live event's latest video has this id, a LiveEventVideo is built locally from a
     * temporary video with no network call. Otherwise the video is fetched, and if it belongs to a
     * live event, it is wrapped with that event; a failed event fetch falls back to the plain
     * video.
     */
    private fun getVideoSingle(videoId: Long, liveEvent: LiveEvent?): Single<OttVideo> {
        val latestVideo = liveEvent?.latestVideo
        return if (liveEvent != null && latestVideo != null && latestVideo.id == videoId) {
            Single.just<OttVideo>(LiveEventVideo(latestVideo.toTemporaryVideo(liveEvent), liveEvent))
        } else {
            siteApiClient.video(videoId).get(VimeoOTTApiClient.FetchPriorityStrategy.COMBINED)
                .firstOrError().flatMap { video: Video ->
                    video.liveEventId?.let {
                        siteApiClient.liveEvent(it).get(VimeoOTTApiClient.FetchPriorityStrategy.COMBINED).firstOrError()
                            .map<OttVideo> { LiveEventVideo(video, it) }
                            .onErrorReturn { video }
                    } ?: Single.just<OttVideo>(video)
                }
        }
    }

    /**
     * Tries the remote live event first and the local copy second. A missing latest video, or both
     * fetches failing, shows the error toast and closes the screen.
     */
    fun loadLiveEvent(liveEventId: Long, startPlayback: Boolean = preferences.autoplay || isTrailer) {
        viewModelScope.launch {
            try {
                _isLoadingVideo.value = true
                val liveEventApiClient = siteApiClient.liveEvent(liveEventId)
                val liveEvent = liveEventApiClient.get(VimeoOTTApiClient.FetchPriorityStrategy.REMOTE).firstOrError()
                    .onErrorResumeNext { _: Throwable ->
                        liveEventApiClient.get(VimeoOTTApiClient.FetchPriorityStrategy.LOCAL).firstOrError()
                    }.await()
                val video = liveEvent.latestVideo ?: throw Exception("Corrupted Live Event: No latest video found")
                internalLoadVideo(video.id, startPlayback, liveEvent, null)
            } catch (e: Exception) {
                handleUnrecoverableError()
            }
            // Reached after both success and a handled failure, because internalLoadVideo catches
            // its own errors.
            _isLoadingVideo.value = false
        }
    }

    /**
     * The Espresso idling counter brackets the whole load, so UI tests wait until the video state
     * has settled.
     */
    fun loadVideo(videoId: Long, startPlayback: Boolean = preferences.autoplay || isTrailer, resumeTime: Long? = null) {
        viewModelScope.launch {
            EspressoIdlingResource.increment()
            _isLoadingVideo.value = true
            internalLoadVideo(videoId, startPlayback, null, resumeTime)
            _isLoadingVideo.value = false
            EspressoIdlingResource.decrement()
        }
    }

    private suspend fun internalLoadVideo(videoId: Long, startPlayback: Boolean, liveEvent: LiveEvent?, resumeTime: Long?) {
        // Disposes pending subscriptions from earlier calls, such as preloads, playback loads and
        // play-state saves, so their results cannot arrive for the new video.
        compositeDisposable.clear()

        val currentPlaybackInfo = if (resumeTime != null) {
            playbackControlGlue.playerAdapter.playbackInfo?.let {
                PlaybackInfo.Builder(it).setInitialTime(resumeTime).build()
            }
        } else {
            playbackControlGlue.playerAdapter.playbackInfo
        }
        // The glue is told about a video change only when the player holds info for a different
        // video; reloading the same id keeps the session.
        if (currentPlaybackInfo != null && videoId != currentPlaybackInfo.videoId) {
            playbackControlGlue.onChangingVideo()
        }

        // Clears the previous failure so the view does not show it for the new video.
        _playbackFailureReason.value = null
        try {
            // A geo-blocking error becomes GeoBlockedContentException so the catch below can show
            // its own message. Any other fetch error falls back to the offline copy, and if that
            // also fails, the generic error closes the screen.
            val item =
                getVideoSingle(videoId, liveEvent).subscribeOn(Schedulers.io()).onErrorResumeNext { error: Throwable ->
                    if (error.isGeoBlockingException()) {
                        Single.error(GeoBlockedContentException())
                    } else {
                        offlineContentApi.get(videoId)
                    }
                }.await().let { ItemContext(it, contextParent) }
            _videoContext.value = item
            // If the item is not a digital pre-order, mode is disabled. Otherwise the release date
            // of the first unlocked product is used. If no product is unlocked, singleResult is
            // null, which RxJava reports as an error, and onErrorReturn turns that and any other
            // failure into disabled mode.
            _preOrderMode.value = item.isOnlyOnPreOrder(siteApiClient).flatMap { isDigitalPreOrder ->
                @Suppress("RedundantNullableReturnType") val singleResult: Single<PreOrderMode>? = if (!isDigitalPreOrder) {
                    Single.just(PreOrderMode())
                } else {
                    (item.item).productIds?.firstOrNull { id ->
                        AccessController.isProductUnlocked(id)
                    }?.let { siteApiClient.product(it)?.get()?.map { PreOrderMode(true, it.preOrder.releaseDate) } }
                }
                singleResult
            }.onErrorReturn { PreOrderMode(false, null) }.await()
            // Trailers only feed metadata and playback to the glue; none of the details,
            // call-to-action, playlist or comment states are built.
            if (!isTrailer) {
                _itemDetailsViewState.value = buildItemDetailsViewState(item)
                _collapsedDetailsViewState.value = buildCollapsedDetailsViewState(item)
                loadCallToActions(item)
                loadPlaylist()
                loadComments(item)
            }
            playbackControlGlue.notifyMetadataLoaded(item.item)

            // Starts only when requested, allowed by access checks and not in pre-order mode.
            // Otherwise playback info is preloaded so a later play request starts faster.
            if (startPlayback && AccessController.canWatch(item) && !isOnPreOrderMode) {
                startPlayback()
            } else {
                preLoadPlaybackInfo(item.item)
            }
        } catch (e: Exception) {
            // Geo-blocked content gets its own toast; every other failure uses the default
            // message.
            if (e is GeoBlockedContentException) {
                handleUnrecoverableError(R.string.video_player_errors_geoblocked_message_error)
            } else {
                handleUnrecoverableError()
            }
        }
    }

    /**
     * Runs only after the playlist has finished loading empty. It then disables comments while in
     * pre-order mode and refreshes the call to actions.
     */
    private fun playlistChanged() {
        if (!isTrailer) {
            if (playlist.value.isNullOrEmpty() && !_isLoadingPlaylist.value) {
                _commentsController.value?.areCommentsDisabled = _preOrderMode.value?.isEnabled == true
                updateCallToActions()
            }
        }
    }

    /**
     * Rebuilds all states for the new entitlements. If nothing is playing, the video is reloaded
     * without autoplay. If something is playing and the user can now watch, playback info is
     * reloaded and applied. With no video loaded, the method returns before either step.
     */
    private fun unlockedProductsChanged() {
        rebuildStates()
        if (playerViewState.value.playbackState?.isPlaying != true) {
            loadVideo(_videoContext.value?.item?.id ?: return, false, null)
        } else if (_videoContext.value?.let { AccessController.canWatch(it) } == true) {
            viewModelScope.launch {
                startPlayback()
            }
        }
    }

    /**
     * Resets the list and loading flag, invalidates the current source, then asks the recorded
     * source for a refresh starting at key 1 with a load size of 10.
     */
    private fun loadPlaylist() {
        _isLoadingPlaylist.value = true
        _playlist.value = null
        latestPlaylistSource?.invalidate()
        viewModelScope.launch {
            latestPlaylistSource?.load(PagingSource.LoadParams.Refresh(1, 10, false))
        }
    }

    /**
     * Used for failures the screen cannot recover from: shows the toast, then asks the view to
     * close.
     */
    private fun handleUnrecoverableError(@StringRes errorMessage: Int = R.string.general_content_load_title_error) {
        VHXApplication.showToast(errorMessage)
        uiActions?.close()
    }

    /**
     * Returns the original parent only while the back stack is empty; after skipNext, a copy built
     * with copy(null, null) is used instead.
     */
    private val contextParent: ContextParent?
        get() = if (videoHistoryBackStack.empty()) {
            originalContextParent
        } else {
            originalContextParent?.copy(null, null)
        }

    fun updateCallToActions() {
        _videoContext.value?.let { itemContext ->
            loadCallToActions(itemContext)
        }
    }

    /**
     * Re-wraps the current item so its context picks up the current contextParent, then rebuilds
     * the view states, call to actions and comments for non-trailers. The playlist is not reloaded
     * here.
     */
    private fun rebuildStates() {
        _videoContext.value?.item?.let {
            _videoContext.value = ItemContext(it, contextParent)
        }
        _videoContext.value?.let { itemContext ->
            if (!isTrailer) {
                _itemDetailsViewState.value = buildItemDetailsViewState(itemContext)
                _collapsedDetailsViewState.value = buildCollapsedDetailsViewState(itemContext)
                loadCallToActions(itemContext)
                loadComments(itemContext)
            }
        }
    }

    /**
     * Cast, crew and tags come only from items that are MetadataHolder, and are empty lists for
     * all other items or when metadata is missing.
     */
    private fun buildItemDetailsViewState(itemContext: ItemContext<OttVideo>): ItemDetailsView.State {
        val item = itemContext.item
        val headerViewState = ItemHeaderViewStateFactory.from(itemContext, this::onItemHeaderAction)
        val description = SpannableString(item.descriptionHtml)
        val cast = if (item is MetadataHolder) item.metadata?.cast ?: emptyList() else emptyList()
        val crew = if (item is MetadataHolder) item.metadata?.crew ?: emptyList() else emptyList()
        val tags = if (item is MetadataHolder) item.metadata?.tags ?: emptyList() else emptyList()
        return ItemDetailsView.State(headerViewState, description = description, cast = cast, crew = crew, tags = tags, onAction = this::onItemDetailsViewAction)
    }

    /**
     * The episode suffix is added only when a season number exists. For example, season 2 episode
     * 5 gives both formatted suffixes joined by ", ", season 2 alone gives one, and no season
     * gives an empty subtitle.
     */
    private fun buildCollapsedDetailsViewState(itemContext: ItemContext<OttVideo>): CollapsedDetailsViewState {
        val item = itemContext.item
        val subtitles = mutableListOf<String>()
        item.metadata?.season?.number?.let { seasonNumber: Int ->
            subtitles.add(String.format(VHXApplication.getString(R.string.general_item_detail_season_number_suffix_text), seasonNumber))
            item.metadata?.season?.episodeNumber?.let { episodeNumber: Int ->
                subtitles.add(String.format(VHXApplication.getString(R.string.general_item_detail_episode_number_suffix_text), episodeNumber))
            }
        }
        return CollapsedDetailsViewState(item.listThumbnailOrBlank, item.title ?: "", subtitles.joinToString())
    }

    private fun onItemHeaderAction(action: ItemHeaderView.State.Action) {
        when (action) {
            is ItemHeaderView.State.Action.ItemReferenceSelected -> when (action.reference) {
                is ItemHeaderView.State.ItemReference.Collection -> {
                    // The collection screen opens first and this screen closes right after; the
                    // category flag comes from the reference's parent type.
                    uiActions?.openCollectionDetails(
                        action.reference.id, action.reference.parent is ContextParent.Collection.Category
                    )
                    uiActions?.close()
                }
                is ItemHeaderView.State.ItemReference.LiveEvent -> (_videoContext.value?.item as? LiveEventVideo)?.liveEvent?.latestVideo?.let {
                    loadVideo(it.id)
                }
            }
            is ItemHeaderView.State.Action.MetadataSelected -> {
                uiActions?.openMetadataSearch(action.metadata)
            }
            ItemHeaderView.State.Action.OptionsSelected -> {
                // Allowed actions depend on pre-order mode, and access denials from the dialog go
                // to the view's access-denied handler.
                _videoContext.value?.let { video ->
                    uiActions?.showActionsDialog(video, ItemActionsController.getAllowedActions(video, isOnPreOrderMode), this::onAccessDenied)
                }
            }
        }
    }

    private fun onItemDetailsViewAction(action: ItemDetailsView.State.Action) {
        when (action) {
            is ItemDetailsView.State.Action.MetadataSelected -> {
                uiActions?.openMetadataSearch(action.searchableMetadata)
            }
            is ItemDetailsView.State.Action.ExpandButtonPressed -> {
                // Toggles between Collapsed and Expanded; AlwaysExpanded never changes.
                val expandState = when (action.currentState) {
                    ItemDetailsView.State.ExpandState.Collapsed -> ItemDetailsView.State.ExpandState.Expanded
                    ItemDetailsView.State.ExpandState.Expanded -> ItemDetailsView.State.ExpandState.Collapsed
                    ItemDetailsView.State.ExpandState.AlwaysExpanded -> ItemDetailsView.State.ExpandState.AlwaysExpanded
                }
                _itemDetailsViewState.value?.let { state ->
                    _itemDetailsViewState.value = state.copy(expandState = expandState)
                }
            }
        }
    }

    /**
     * Returns the launched Job. Styles are assigned by position: PreOrdered is always Info, the
     * first other entry is Primary, and the rest are Secondary. For example, [Subscribe, Purchase]
     * gives Primary and Secondary, and [PreOrdered, Purchase] gives Info and Secondary. Results
     * are dropped when no details state exists.
     */
    private fun loadCallToActions(videoContext: ItemContext<OttVideo>) = viewModelScope.launch {
        try {
            _isLoadingCallToAction.value = true
            val callToActions = CallToActionFactory.getAccessCtas(videoContext, siteApiClient).await()
            val callToActionContainerState = CallToActionContainer.State(callToActions.mapIndexed { index, callToAction ->
                val style = when {
                    callToAction is CallToAction.PreOrdered -> CallToActionButton.Style.Info
                    index == 0 -> CallToActionButton.Style.Primary
                    else -> CallToActionButton.Style.Secondary
                }
                CallToActionButton.State.from(callToAction, style, this@VideoDetailsViewModel::onCallToActionButtonPressed)
            })
            val state = _itemDetailsViewState.value ?: return@launch
            _itemDetailsViewState.value = state.copy(callToActionContainerState = callToActionContainerState)
        } catch (e: Exception) {
            debugLog("Failed to load CallToActions: $e")
        }
        _isLoadingCallToAction.value = false
    }

    private fun onCallToActionButtonPressed(callToAction: CallToAction) {
        when (callToAction) {
            is CallToAction.CompleteRegistration, is CallToAction.PendingPurchase, is CallToAction.Authenticate, is CallToAction.Subscribe,
            is CallToAction.Purchase -> {
                // Entitlement-changing actions pass through the parental gate when it is enabled;
                // the pending action travels with the flag.
                if (ParentalGateInteractor.isParentalGateEnabled()) {
                    _shouldOpenParentalGateLiveData.value = Pair(true, callToAction)
                } else {
                    navigateTo(callToActionRouter.getTargetFor(callToAction))
                }
            }
            is CallToAction.HowToUpgrade, is CallToAction.HowToWatch -> {
                navigateTo(callToActionRouter.getTargetFor(callToAction))
            }
            is CallToAction.ResumeWatching, is CallToAction.StartWatching -> {
                // Both resume and start go through the same path; the resume point comes from the
                // saved play state in loadPlaybackInfo.
                startPlayback()
            }
            is CallToAction.SetReminder -> {
                uiActions?.setReminder(callToAction.itemContext)
            }
            is CallToAction.PreOrdered, is CallToAction.StartOver, is CallToAction.WatchLive -> {
            }
        }
    }

    /**
     * Routes directly, without checking the parental gate.
     */
    fun navigateToTarget(callToAction: CallToAction) {
        navigateTo(callToActionRouter.getTargetFor(callToAction))
    }

    fun updateBlockedUsers() {
        _blockedUsersFlow.value = VHXApplication.getPreferences().blockedUsers()
    }

    /**
     * A controller is created only when comments are enabled. Invalidating the factory makes the
     * comments pager rebuild its source from the new controller, or from an empty one.
     */
    private fun loadComments(itemContext: ItemContext<OttVideo>) {
        _commentsController.value = when (itemContext.item.commentsEnabled) {
            true -> CommentsController(itemContext, viewScope = viewModelScope)
            false -> null
        }
        commentsPagingSourceFactory.invalidate()
    }

    /**
     * Pushes the current id before loading, so skipPrevious can return to it; with no current
     * video or an empty playlist, nothing happens. The next video always autoplays.
     */
    fun skipNext() {
        _videoContext.value?.item?.id?.let { currentVideoId ->
            _playlist.value?.firstOrNull()?.let { nextVideo ->
                videoHistoryBackStack.push(currentVideoId)
                loadVideo(nextVideo.id, true, null)
            }
        }
    }

    /**
     * Returns whether there was a previous video to load, so the caller can handle the case where
     * there was none.
     */
    fun skipPrevious(startPlayback: Boolean): Boolean {
        return if (videoHistoryBackStack.isNotEmpty()) {
            loadVideo(videoHistoryBackStack.pop(), startPlayback, null)
            true
        } else {
            false
        }
    }

    /**
     * The first crypto failure sets the global SD flag and restarts at the current position. If SD
     * is already forced, the HDCP error is shown and playback stops as ENDED when it is dismissed.
     */
    private fun onCryptoException(cryptoException: MediaCodec.CryptoException) {
        if (!OttStreamProvider.forceSdQuality) {
            OttStreamProvider.forceSdQuality = true
            restartPlayback(playbackControlGlue.playerAdapter.currentPosition)
        } else {
            uiActions?.showHdcpErrorMessage(cryptoException) {
                playbackControlGlue.stop(state = PlayerView.PlaybackState.ENDED)
            }
        }
    }

    /**
     * When comment access is granted but posting still failed, pre-order mode shows the
     * coming-soon dialog, and other cases show a generic post error; a denial goes to the view.
     */
    fun onCommentAccessDenied() {
        _commentsController.value?.let {
            when (val accessResult = AccessController.checkComment(it.itemContext)) {
                is AccessResult.Granted -> {
                    if (_preOrderMode.value?.isEnabled == true) {
                        dialogMessage.value = getComingSoonMessage(_preOrderMode.value?.releaseDate)
                    } else {
                        uiActions?.showPostCommentErrorMessage(VHXApplication.getString(R.string.item_details_comments_post_comment_failed_message_error))
                    }
                }
                is AccessResult.AccessDenied -> onAccessDenied(accessResult)
            }
        }
    }

    fun navigateTo(navigationTarget: NavigationTarget) {
        uiActions?.navigateTo(navigationTarget)
    }

    private fun onAccessDenied(accessDenied: AccessResult.AccessDenied) {
        uiActions?.onAccessDenied(accessDenied)
    }

    /**
     * Items with no product ids show the purchase-unavailable dialog. When the user can watch but
     * the item is on pre-order, onOnlyOnPreOrder receives the release date, and anything it throws
     * goes to onError. All other cases are reported as RequiresPurchase.
     */
    fun onWatchAccessDenied(onOnlyOnPreOrder: (releaseDate: Date?) -> Unit = {}, onError: (Throwable) -> Unit = {}) {
        val item = _videoContext.value ?: return
        if (item.item.productIds.isNullOrEmpty()) {
            dialogMessage.value = VideoDetailsFragment.State.DialogValues(
                title = VHXApplication.getContext()
                    .getString(R.string.product_purchase_unavailable_error_title_text), description = VHXApplication.getContext()
                    .getString(R.string.product_purchase_unavailable_text)
            )
            return
        }
        val accessDenied = AccessController.canWatch(item) && isOnPreOrderMode
        if (!accessDenied) {
            onAccessDenied(AccessResult.AccessDenied.RequiresPurchase(item))
        } else {
            try {
                onOnlyOnPreOrder(_preOrderMode.value?.releaseDate)
            } catch (exception: Exception) {
                onError(exception)
            }
        }
    }

    /**
     * Counts one view per listener once playback reaches 90% of the duration, with currentTimecode
     * measured against duration in milliseconds. For example, 540000 of 600000 ms gives 0.9, which
     * counts. The finished flag prevents double counting, and the preference write runs on the io
     * scheduler.
     */
    inner class VideoWatchedPlayerListener(val videoId: Long) : SimpleVimeoVideoPlayerListener {

        private var finished = false

        override fun onVideoPlayerProgress(currentTimecode: Long) {
            playbackControlGlue.playerAdapter.duration.let {
                if (!finished && it.millis > 0 && currentTimecode.toFloat() / it.millis >= 0.9) {
                    finished = true
                    Schedulers.io().scheduleDirect {
                        VHXApplication.getPreferences().increaseVideoViews(videoId)
                    }
                }
            }
        }
    }

    /**
     * Shares a flow in the view model scope and keeps it active for five seconds after the last
     * collector leaves.
     */
    private fun <T> Flow<T>.stateIn(initialValue: T) = stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), initialValue)

    /**
     * Builds the view model with the given parent and trailer flag, whatever class is requested.
     */
    class Factory(val contextParent: ContextParent?, val isTrailer: Boolean) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return VideoDetailsViewModel(contextParent, isTrailer) as T
        }
    }
}
