/*
 * The TV player screen. The view model emits video infos, and each one is checked against
 * AccessController. When access is granted, playback starts on a TvPlaybackControlGlue that drives
 * a TvPlayerAdapter, whose surface follows this fragment's SurfaceHolder. When access is denied,
 * the gate target is resolved, this player is popped from the back stack and the app navigates to
 * the gate. The glue calls back here for actions such as subtitles, speed, previous, next and
 * stop. Next loads the model's first up-next video and pushes the current id onto
 * previousVideoIds, and previous pops that stack.
 */
package tv.vhx.tv.player

import android.os.Bundle
import android.text.SpannableString
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.StringRes
import androidx.core.os.BundleCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.leanback.app.VideoSupportFragment
import com.valrebex.player.ott.models.video.OttVideoInfo
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.controllers.access.GateAction
import tv.vhx.databinding.TvViewPlaybackForwardBinding
import tv.vhx.databinding.TvViewPlaybackRewindBinding
import tv.vhx.extension.debugLog
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.navigationController
import tv.vhx.routing.GateActionRouter
import tv.vhx.tv.details.TvMessageDialog
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.DeepLinkHelper
import tv.vhx.video.player.PlaybackControlGlue

/**
 * Plays a video on TV with Leanback's transport controls, then the videos up next. A video the
 * user may not watch leads to its gate instead.
 */
class TvPlaybackFragment() : VideoSupportFragment(), TvPlaybackControlGlue.Listener, PlaybackControlGlue.MediaInfoProvider {

    /**
     * Plays video [videoId] reached from [contextParent]; [isOpenOnly] opens it paused on its first
     * frame. A deep link's parameters name the same video and parent.
     */
    constructor(
        videoId: Long,
        contextParent: ContextParent? = null,
        isOpenOnly: Boolean = false,
        @Suppress("UNUSED_PARAMETER") deepLinkParameters: DeepLinkHelper.DeepLinkParameters? = null
    ) : this() {
        // The view model's factory and the contextParent getter both read their values from these
        // arguments.
        arguments = bundleOf(VIDEO_ID to videoId, CONTEXT_PARENT to contextParent, OPEN_ONLY to isOpenOnly)
    }

    private val model: TvPlaybackViewModel by viewModels { TvPlaybackViewModel.Factory(arguments) }
    private val disposables = CompositeDisposable()
    /**
     * Works as a stack whose last element is the video watched most recently before the current
     * one.
     */
    private val previousVideoIds = ArrayDeque<Long>()

    private val contextParent: ContextParent?
        get() = arguments?.let { BundleCompat.getParcelable(it, CONTEXT_PARENT, ContextParent::class.java) }

    lateinit var glue: TvPlaybackControlGlue
        private set
    private var rewindIndicator: View? = null
    private var forwardIndicator: View? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val playerAdapter = TvPlayerAdapter(this)
        setSurfaceHolderCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                // The adapter gets the surface only while it exists and loses it as soon as the
                // surface is destroyed.
                playerAdapter.surfaceHolder = holder
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                playerAdapter.surfaceHolder = null
            }
        })
        // The glue's host is this fragment, and its open-only flag comes from the arguments.
        glue = TvPlaybackControlGlue(view as FrameLayout, this, playerAdapter).apply {
            host = TvPlaybackFragmentGlueHost(this@TvPlaybackFragment)
            isOpenOnly = requireArguments().getBoolean(OPEN_ONLY)
            // Leanback's own callback: it plays the first video once prepared (an open-only one pauses after)
            playWhenPrepared()
        }
        // Both seek indicators are added to the player's view, and they become visible only while
        // flash() fades them out.
        rewindIndicator = TvViewPlaybackRewindBinding.inflate(layoutInflater, view, true).root
        forwardIndicator = TvViewPlaybackForwardBinding.inflate(layoutInflater, view, true).root
        // The first video may have been fetched before this screen listened.
        Observable.concat(Observable.fromIterable(listOfNotNull(model.currentVideoInfo)), model.videoInfoObservable)
            .distinctUntilChanged { previous, next -> previous.id == next.id }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::play) { error -> onError(error as? Exception ?: Exception(error)) }
            .addTo(disposables)
    }

    override fun onPause() {
        super.onPause()
        // The playback position is saved when paused and restored on resume. The restore may
        // return no disposable, in which case nothing is added.
        glue.savePositionAndStopPlayback()
    }

    override fun onResume() {
        super.onResume()
        glue.restorePositionAndStartPlayback()?.addTo(disposables)
    }

    override fun onDestroyView() {
        // Clearing these ends the video, playback and gate subscriptions together with the view.
        disposables.clear()
        super.onDestroyView()
    }

    private fun play(videoInfo: OttVideoInfo) {
        val itemContext = ItemContext(videoInfo.video, contextParent)
        when (val access = AccessController.checkWatch(itemContext)) {
            AccessResult.Granted -> glue.startPlayback(videoInfo).addTo(disposables)
            is AccessResult.AccessDenied -> openGate(access)
        }
    }

    private fun openGate(accessDenied: AccessResult.AccessDenied) {
        GateAction.Factory(BrandInteractor.siteApiClient).from(accessDenied)
            .map(GateActionRouter(Screen.VIDEO_TV_DETAIL)::getTargetFor)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ target ->
                val navigationController = context?.navigationController
                // The navigation controller is read before the player is popped, and the gate
                // target is opened after it.
                parentFragmentManager.popBackStack()
                navigationController?.navigateTo(target)
            }, { error -> debugLog("No gate for the video", error) })
            .addTo(disposables)
    }

    fun animateRewindIndicator() = rewindIndicator?.flash()

    fun animateForwardIndicator() = forwardIndicator?.flash()

    private fun View.flash() {
        // Cancelling the running fade means that pressing repeatedly shows the indicator at full
        // opacity again each time.
        animate().cancel()
        alpha = 1f
        animate().alpha(0f).setDuration(INDICATOR_FADE_MS).start()
    }

    /**
     * A game pad's pad or a remote's scroll steps back or forward.
     */
    fun onGenericMotionEvent(event: MotionEvent?): Boolean {
        // A nonzero HAT_X wins, and otherwise the HSCROLL axis is used. For example, HAT_X of -1
        // rewinds and HSCROLL of 1 fast-forwards, while 0 on both is left unused.
        val direction = event?.getAxisValue(MotionEvent.AXIS_HAT_X)?.takeIf { it != 0f } ?: event?.getAxisValue(MotionEvent.AXIS_HSCROLL) ?: 0f
        when {
            direction < 0f -> glue.rewind().also { animateRewindIndicator() }
            direction > 0f -> glue.fastForward().also { animateForwardIndicator() }
            else -> return false
        }
        return true
    }

    override fun onSubtitlesAction() {
        val textTracks = glue.textTracks.orEmpty()
        val captionsOn = VHXApplication.preferences.getSelectedTrack(textTracks) != null
        // This works as a toggle. When a stored track matches, captions are turned off with -1,
        // and otherwise the first text track, index 0, is selected.
        glue.selectTextTrack(if (captionsOn) -1 else 0)
    }

    override fun onPlaybackSpeedAction() {
        // Moves to the next speed and stores it in preferences, so later videos keep it too.
        val speed = VHXApplication.preferences.playbackSpeed.next
        VHXApplication.preferences.playbackSpeed = speed
        glue.setPlaybackSpeed(speed.value)
    }

    override fun onPreviousMediaAction() {
        // Pops the most recent id and loads it again. When the stack is empty, nothing happens.
        previousVideoIds.removeLastOrNull()?.let(model::loadVideo)
    }

    override fun onNextMediaAction() {
        val nextId = nextMediaId() ?: return
        // The current id is pushed before the next video loads, so that previous can return to it.
        previousVideoIds.addLast(model.currentVideoId)
        model.loadVideo(nextId)
    }

    override fun onStopMediaAction() {
        parentFragmentManager.popBackStack()
    }

    override fun onError(exception: Exception) {
        showMessage(R.string.video_player_playback_generic_message_error)
    }

    override fun onShouldShowLiveNotStartedMessage(show: Boolean) {
        if (show) showMessage(R.string.video_player_live_event_scheduled_no_date_text)
    }

    private fun showMessage(@StringRes message: Int) {
        // Messages are shown only while the fragment is added, because getString and the parent
        // fragment manager need it.
        if (isAdded) TvMessageDialog.newInstance(SpannableString(getString(message))).show(parentFragmentManager)
    }

    override fun isTrailer(): Boolean = false

    override fun hasPreviousMedia(): Boolean = previousVideoIds.isNotEmpty()

    override fun hasNextMedia(): Boolean = model.hasUpNext

    /**
     * The next video is the first of the model's up-next list, or null when that list is absent or
     * empty.
     */
    override fun nextMediaId(): Long? = model.upNextVideosLiveData.value?.firstOrNull()?.id

    override fun contextParent(): ContextParent? = contextParent

    companion object {
        const val VIDEO_ID = "TvPlaybackFragment.videoId"
        const val CONTEXT_PARENT = "TvPlaybackFragment.contextParent"
        private const val OPEN_ONLY = "TvPlaybackFragment.openOnly"
        private const val INDICATOR_FADE_MS = 600L
    }
}
