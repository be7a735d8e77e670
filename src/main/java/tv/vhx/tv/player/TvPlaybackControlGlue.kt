/*
 * Connects a TvPlayerAdapter to a Leanback transport control row on TV. It builds the primary and
 * secondary actions, forwards adapter callbacks into the glue's progress, prepared-state and
 * buffering handling, and routes remote keys and action clicks to the adapter or to the Listener.
 * An action's enabled state is held only in its icon alpha, which setEnabled writes and isEnabled
 * reads from every callback. Progress updates also store continue-watching data, refresh the live
 * badge and count repeated paused seeks to widen the seek step. startPlayback,
 * savePositionAndStopPlayback and restorePositionAndStartPlayback form a cycle: stop while
 * remembering the position, then restart the same video from it.
 */
package tv.vhx.tv.player

import android.annotation.SuppressLint
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.content.res.AppCompatResources
import androidx.leanback.media.PlaybackTransportControlGlue
import androidx.leanback.media.PlayerAdapter
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.PlaybackControlsRow
import androidx.leanback.widget.PlaybackRowPresenter
import androidx.leanback.widget.PlaybackTransportRowPresenter
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.SeekBar

import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.TextTrack
import com.valrebex.player.ott.models.video.OttVideoInfo

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.extension.debugLog
import tv.vhx.interactors.collection.ContinueWatchingInteractor
import tv.vhx.ui.live.LiveBadgeView
import tv.vhx.ui.live.PlayerLiveBadgeState
import tv.vhx.util.Branded
import tv.vhx.video.playback.preferences.PlaybackSpeed

/**
 * The glue registers itself as the adapter's callback in init, so each instance drives one
 * TvPlayerAdapter; playerContainer is used only for its context.
 */
@SuppressLint("RestrictedApi")
class TvPlaybackControlGlue(playerContainer: FrameLayout, val listener: Listener, private val playerAdapter: TvPlayerAdapter) : PlaybackTransportControlGlue<TvPlayerAdapter>(playerContainer.context, playerAdapter) {

    companion object {
        /**
         * 10 s in milliseconds. Below this position skip-previous goes to the previous media, and
         * at or above it the current video restarts. It is also the default seek step.
         */
        private const val MINIMUM_TIME_TO_SKIP_TO_PREVIOUS = 10000L
        /**
         * After every 40 counted paused seeks the step grows by 30 s. Counting stops widening at
         * MAX_SEEK_INCREMENT_COUNT (80), so the step tops out at 60 s.
         */
        private const val SEEK_COUNT_FOR_INCREMENT = 40
        private const val MAX_SEEK_INCREMENT_COUNT = SEEK_COUNT_FOR_INCREMENT * 2
    }

    /**
     * Main-thread scope for the seek-increment reset job. It is cancelled in onDetachedFromHost,
     * after which no reset job runs.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    val rowPlayerAdapter: TvPlayerAdapter
        get() = playerAdapter
    val playbackInfo: PlaybackInfo?
        get() = playerAdapter.playbackInfo
    val textTracks: List<TextTrack>?
        get() = playerAdapter.textTracks
    val isDisplayingAd: Boolean
        get() = playerAdapter.isDisplayingAd
    /**
     * Null until the controls row exists or if its secondary adapter is not an ArrayObjectAdapter;
     * callers then skip their row updates.
     */
    private val secondaryActionsAdapter: ArrayObjectAdapter?
        get() = controlsRow?.secondaryActionsAdapter as? ArrayObjectAdapter

    private val skipPreviousAction = PlaybackControlsRow.SkipPreviousAction(context)
    private val rewindAction = PlaybackControlsRow.RewindAction(context)
    private val fastForwardAction = PlaybackControlsRow.FastForwardAction(context)
    private val skipNextAction = PlaybackControlsRow.SkipNextAction(context)
    /**
     * The superclass creates this action, so it is captured from the primary adapter in
     * onCreatePrimaryActions.
     */
    private var playPauseAction: PlaybackControlsRow.PlayPauseAction? = null
    /**
     * Index 0 shows subtitles off and 1 shows them on, as set by onSubtitlesAvailable and
     * selectTextTrack.
     */
    private val subtitlesAction = PlaybackControlsRow.ClosedCaptioningAction(context, VHXApplication.getColor(Branded.getFocusColor()))
    /**
     * One entry per PlaybackSpeed value. The index is the saved preference speed's position in
     * PlaybackSpeed.entries.
     */
    private val playbackSpeedAction = object : PlaybackControlsRow.MultiAction(R.drawable.tv_playback_speed_icon) {
        init {
            val context = this@TvPlaybackControlGlue.context
            setDrawables(PlaybackSpeed.entries.map { AppCompatResources.getDrawable(context, it.drawableRes) }.toTypedArray())
            setLabels(PlaybackSpeed.entries.map { context.getString(it.nameRes) }.toTypedArray())
            index = PlaybackSpeed.indexOf(VHXApplication.getPreferences().playbackSpeed.value)

            // KEYCODE_UNKNOWN must not trigger the seek actions
            rewindAction.removeKeyCode(KeyEvent.KEYCODE_UNKNOWN)
            fastForwardAction.removeKeyCode(KeyEvent.KEYCODE_UNKNOWN)
        }
    }
    /**
     * Set by savePositionAndStopPlayback. When non-null, the next startPlayback resumes from this
     * many seconds and then clears it.
     */
    var restartPositionInSecs: Long? = null
    /**
     * When true, the first end of buffering pauses playback and clears this flag, so the video
     * opens without playing on.
     */
    var isOpenOnly = false

    /**
     * Written by onKey on each key. It is true for live streams with unknown duration and for the
     * first DPAD left/right press while the controls are hidden.
     */
    var suppressShowControls = false
        private set

    /**
     * The last video handed to the adapter, kept so restorePositionAndStartPlayback can restart
     * it.
     */
    private var currentVideoInfo: OttVideoInfo? = null

    /**
     * seekCount counts paused position jumps over 9 s seen by onUpdateProgress.
     * seekCountLastUpdatedAtMillis marks the latest one, and the reset job waits for 300 ms
     * without a new jump.
     */
    private var resetSeekIncrementJob: Job? = null
    private var seekCount: Int = 0
    private var seekCountLastUpdatedAtMillis: Long = 0
    private val seekUpdateCheckIntervalMillis: Long = 300

    /**
     * Position at the previous progress update. Its difference to the current position reveals
     * seeks.
     */
    private var lastSeekCheckedPosition: Long = 0
    /**
     * Held weakly so the glue does not keep the bound row's view alive; each rebind of the row
     * replaces it.
     */
    private var liveBadgeViewRef: WeakReference<LiveBadgeView> = WeakReference(null)

    /**
     * Translates adapter events into the glue's own handlers and into action enabling around ads,
     * subtitles and media navigation.
     */
    private val adapterCallback = object : TvPlayerAdapter.Callback() {
        override fun onPlayStateChanged(adapter: PlayerAdapter) {
            this@TvPlaybackControlGlue.onPlayStateChanged()
            (playbackRowPresenter as? PlaybackTransportRowPresenter)?.takeIf { duration > 0 }?.apply {
                // Each play-state change resets the seek step to the 10 s default, as a fraction
                // of the current duration, once that duration is known.
                defaultSeekIncrement = getSecondsAsDurationFraction(TimeUnit.MILLISECONDS.toSeconds(MINIMUM_TIME_TO_SKIP_TO_PREVIOUS))
            }
        }

        override fun onCurrentPositionChanged(adapter: PlayerAdapter) {
            onUpdateProgress()
        }

        override fun onBufferedPositionChanged(adapter: PlayerAdapter) {
            onUpdateBufferedProgress()
        }

        override fun onDurationChanged(adapter: PlayerAdapter) {
            onUpdateDuration()
        }

        override fun onPlayCompleted(adapter: PlayerAdapter) {
            this@TvPlaybackControlGlue.onPlayCompleted()
        }

        override fun onPreparedStateChanged(adapter: PlayerAdapter) {
            this@TvPlaybackControlGlue.onPreparedStateChanged()
        }

        override fun onBufferingStateChanged(adapter: PlayerAdapter?, start: Boolean) {
            // Only the end of buffering, not its start, triggers the open-only pause.
            if (isOpenOnly && !start) {
                adapter?.pause()
                isOpenOnly = false
            }
            host?.playerCallback?.onBufferingStateChanged(start)
        }

        override fun onMetadataChanged(adapter: PlayerAdapter) {
            this@TvPlaybackControlGlue.onMetadataChanged()
        }

        // During an ad, seeking and every navigation and speed action are dimmed; play/pause is
        // left as it was.
        override fun onAdStarted(playerAdapter: TvPlayerAdapter) {
            setSeekEnabled(false)
            listOf(skipPreviousAction, rewindAction, fastForwardAction, skipNextAction, playbackSpeedAction).forEach {
                setEnabled(it, false)
            }
        }

        override fun onAdFinished(playerAdapter: TvPlayerAdapter) {
            // After an ad, seeking returns only with a known duration and a seekable stream.
            // Rewind, fast-forward and speed stay dimmed for live playback.
            setSeekEnabled(playerAdapter.duration > 0 && playerAdapter.canSeek)
            listOf(rewindAction, fastForwardAction, playbackSpeedAction).forEach {
                setEnabled(it, playbackInfo?.isLive != true)
            }
            setEnabled(skipPreviousAction, playerAdapter.infoProvider.hasPreviousMedia())
            updateSkipNext()
        }

        // With no text tracks the CC action is removed. Otherwise the preferred track is applied
        // and the CC action is put first in the secondary row, added only if absent.
        override fun onSubtitlesAvailable(playerAdapter: TvPlayerAdapter) {
            val adapter = secondaryActionsAdapter ?: return

            if (playerAdapter.textTracks.isNullOrEmpty()) {
                adapter.remove(subtitlesAction)
            } else {
                val textTracks = playerAdapter.textTracks?.toMutableList() ?: mutableListOf()
                val selectedTrack = VHXApplication.getPreferences().getSelectedTrack(textTracks)
                playerAdapter.selectTextTrack(selectedTrack)
                subtitlesAction.index = if (selectedTrack == null) 0 else 1

                if (adapter.indexOf(subtitlesAction) == -1) {
                    adapter.add(0, subtitlesAction)
                }
            }
        }

        override fun onShouldShowLiveNotStartedMessage(playerAdapter: TvPlayerAdapter, show: Boolean) {
            listener.onShouldShowLiveNotStartedMessage(show)
        }

        // Ignored while dimmed. At 12 000 ms into a seekable video it restarts with seekTo(0); at
        // 4 000 ms, or when seeking is not allowed, the listener is asked for the previous media.
        override fun onGoToPreviousMediaPressed(playerAdapter: TvPlayerAdapter) {
            if (!isEnabled(skipPreviousAction)) return

            if (currentPosition >= MINIMUM_TIME_TO_SKIP_TO_PREVIOUS && playerAdapter.canSeek) {
                seekTo(0)
            } else {
                listener.onPreviousMediaAction()
            }
        }

        override fun onGoToNextMediaPressed(playerAdapter: TvPlayerAdapter) {
            if (!isEnabled(skipNextAction)) return

            // On a live stream skip-next jumps to the default position instead of changing media.
            if (playerAdapter.isLive) {
                playerAdapter.seekToDefaultPosition()
            } else {
                listener.onNextMediaAction()
            }
        }

        override fun onError(exception: Exception) {
            listener.onError(exception)
            AnalyticsClient.logPlaybackError()
        }
    }

    /**
     * The callback is set first so adapter events reach the glue; then the saved playback speed is
     * applied.
     */
    init {
        playerAdapter.setCallback(adapterCallback)
        playerAdapter.setPlaybackSpeed(VHXApplication.getPreferences().playbackSpeed.value)
    }

    override fun getTitle(): CharSequence? =
        playerAdapter.playbackInfo?.videoTitle

    override fun getSubtitle(): CharSequence? =
        playerAdapter.playbackInfo?.videoDescription

    override fun onCreateRowPresenter(): PlaybackRowPresenter {
        return CenteredFocusPlaybackTransportRowPresenter()
    }

    /**
     * Row order is skip previous, rewind, play/pause (added by the superclass), fast forward, skip
     * next.
     */
    override fun onCreatePrimaryActions(primaryActionsAdapter: ArrayObjectAdapter?) {
        primaryActionsAdapter?.apply {
            add(skipPreviousAction)
            add(rewindAction)
            super.onCreatePrimaryActions(primaryActionsAdapter)
            // Relies on the superclass appending play/pause as its last item, so reading the final
            // item right after the super call captures it.
            playPauseAction = primaryActionsAdapter[primaryActionsAdapter.size() - 1] as PlaybackControlsRow.PlayPauseAction
            add(fastForwardAction)
            add(skipNextAction)
        }
    }

    /**
     * Removes every player callback and cancels the scope, so a pending seek-reset job stops.
     */
    override fun onDetachedFromHost() {
        super.onDetachedFromHost()
        playerCallbacks.forEach { callback -> removePlayerCallback(callback) }
        scope.cancel()
    }

    /**
     * Converts seconds to a fraction of the current duration in milliseconds, the ratio
     * defaultSeekIncrement takes. For example, 10 s of a 200 000 ms video gives 10 000 / 200 000 =
     * 0.05.
     */
    private fun getSecondsAsDurationFraction(seconds: Long): Float {
        return TimeUnit.SECONDS.toMillis(seconds).toFloat() / duration
    }

    /**
     * Returns before the super call, so during ads neither the progress bar nor continue-watching
     * data move.
     */
    override fun onUpdateProgress() {
        if (playerAdapter.isDisplayingAd) {
            return // disable progress updates while ads are playing
        }

        super.onUpdateProgress()
        // Every progress tick stores duration, position, next media id and context parent.
        ContinueWatchingInteractor.storeContinueWatching(
            ContinueWatchingInteractor.ContinueWatchingInfo(
                playerAdapter.duration,
                playerAdapter.currentPosition,
                playerAdapter.infoProvider.nextMediaId(),
                playerAdapter.infoProvider.contextParent()
            )
        )
        // && binds before ||. Skip-previous stays usable past 10 s in a seekable video, to restart
        // it, or whenever previous media exists.
        val isPreviousEnabled = currentPosition > MINIMUM_TIME_TO_SKIP_TO_PREVIOUS && playerAdapter.canSeek || playerAdapter.infoProvider.hasPreviousMedia()
        setEnabled(skipPreviousAction, isPreviousEnabled)

        // A duration arriving while seeking is still off re-runs prepared-state handling, so
        // seeking can switch on.
        if (!isSeekEnabled() && playerAdapter.duration > 0L) {
            onPreparedStateChanged()
        }

        if (isSeekEnabled()) {
            // Update live badge if needed
            if (playerAdapter.isLiveDvr) {
                (liveBadgeViewRef.get()?.let {
                    it.state = playerAdapter.getLiveBadge(it.state as? PlayerLiveBadgeState)
                })
            }

            val position = playerAdapter.currentPosition
            val seekAmount = abs(position - lastSeekCheckedPosition)
            lastSeekCheckedPosition = position
            // While paused, a jump over 9 s between two updates counts as one seek; for example,
            // 60 000 then 70 000 gives 10 000 and counts. Positions moving during playback never
            // count.
            if (!playerAdapter.isPlaying && seekAmount > 9000) {
                seekCount++
                seekCountLastUpdatedAtMillis = System.currentTimeMillis()

                // At counts 40 and 80 the step becomes 30 s × (count / 40): 40 gives 30 s and 80
                // gives 60 s. Past 80 it stays until reset.
                if (seekCount <= MAX_SEEK_INCREMENT_COUNT && seekCount % SEEK_COUNT_FOR_INCREMENT == 0) {
                    (playbackRowPresenter as? PlaybackTransportRowPresenter)?.apply {
                        defaultSeekIncrement = getSecondsAsDurationFraction(30L * (seekCount / SEEK_COUNT_FOR_INCREMENT))
                    }
                    startResetSeekIncrementJob()
                }
            } else if (seekAmount > 0 && seekCount > 0) {
                startResetSeekIncrementJob()
            }
        }
        updateSkipNext()
    }

    /**
     * Seeking, rewind and fast-forward follow duration and canSeek only once prepared. Unprepared,
     * everything except play/pause is dimmed.
     */
    override fun onPreparedStateChanged() {
        super.onPreparedStateChanged()
        if (playerAdapter.isPrepared) {
            setSeekEnabled(playerAdapter.duration > 0 && playerAdapter.canSeek)
            setEnabled(rewindAction, isSeekEnabled)
            setEnabled(fastForwardAction, isSeekEnabled)
            setEnabled(skipPreviousAction, playerAdapter.infoProvider.hasPreviousMedia())
        } else {
            setSeekEnabled(false)
            // Clears the seek data provider until preparation happens again.
            seekProvider = null
            setEnabled(skipPreviousAction, false)
            setEnabled(rewindAction, false)
            setEnabled(fastForwardAction, false)
            setEnabled(skipNextAction, false)
        }
    }

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // For a live stream with negative duration, all custom handling is skipped and the
        // controls are flagged to stay hidden.
        if (playerAdapter.isLive && duration < 0L) {
            suppressShowControls = true
            return super.onKey(v, keyCode, event)
        }

        // Handle DPAD left/right seeking manually while the controls are hidden
        if (!host.isControlsOverlayVisible &&
            setOf(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT).contains(keyCode)
        ) {
            when (event?.action) {
                KeyEvent.ACTION_DOWN -> {
                    // The first down of a DPAD left/right press returns false without the super
                    // call and keeps the controls hidden. Repeats fall through to the code below.
                    if (event.repeatCount == 0) { // ignore initial down events
                        suppressShowControls = true
                        return false
                    }
                }

                // The seek itself runs on key release, and only when the duration is known.
                KeyEvent.ACTION_UP -> when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        if (duration > 0L) {
                            playerAdapter.rewind()
                            (host as? TvPlaybackFragmentGlueHost)?.animateRewindIndicator()
                        }
                    }

                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (duration > 0L) {
                            playerAdapter.fastForward()
                            (host as? TvPlaybackFragmentGlueHost)?.animateForwardIndicator()
                        }
                    }
                }
            }
        }

        // allow play/pause & stop key when controls are hidden
        if (event?.action == KeyEvent.ACTION_UP) {
            // Stop and captions notify the listener, then let the superclass handle the key as
            // well.
            when (keyCode) {
                KeyEvent.KEYCODE_MEDIA_STOP -> {
                    listener.onStopMediaAction()
                    suppressShowControls = false
                    return super.onKey(v, keyCode, event)
                }
                KeyEvent.KEYCODE_CAPTIONS -> {
                    listener.onSubtitlesAction()
                    suppressShowControls = false
                    return super.onKey(v, keyCode, event)
                }
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_MEDIA_PLAY -> {
                    // When the control bar is hidden but the progress bar has focus, play/pause
                    // becomes a DPAD_CENTER release on the progress bar and is reported as
                    // handled.
                    val progressBar = v?.findViewById<SeekBar>(androidx.leanback.R.id.playback_progress)
                    val controlBar = v?.findViewById<View>(androidx.leanback.R.id.control_bar)
                    if (controlBar == null || controlBar.visibility != View.VISIBLE) {
                        if (progressBar?.hasFocus() == true) {
                            progressBar.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
                            return true
                        }
                    }
                }
            }
        }

        // Every other key clears the suppression and goes to the superclass.
        suppressShowControls = false
        return super.onKey(v, keyCode, event)
    }

    /**
     * Rewind and fast-forward match only while enabled, and subtitles and speed only while in the
     * secondary row. Anything else, including dimmed seek actions, goes to the superclass.
     */
    override fun onActionClicked(action: Action?) {
        fun takeIfInSecondaryRow(rowAction: Action): Action? =
            rowAction.takeIf { (secondaryActionsAdapter?.indexOf(it) ?: -1) >= 0 }

        when (action) {
            rewindAction.takeIf { isEnabled(rewindAction) } -> rewind()
            fastForwardAction.takeIf { isEnabled(fastForwardAction) } -> fastForward()
            takeIfInSecondaryRow(subtitlesAction) -> listener.onSubtitlesAction()
            takeIfInSecondaryRow(playbackSpeedAction) -> listener.onPlaybackSpeedAction()
            else -> super.onActionClicked(action)
        }
    }

    /**
     * Alpha 255 means enabled and 80 dimmed, and the icon is set back on the action. Nothing
     * happens if the state already matches.
     */
    private fun setEnabled(action: Action, enabled: Boolean) {
        if (isEnabled(action) != enabled) {
            action.icon.run {
                alpha = if (enabled) 255 else 80
                action.icon = this
            }
        }
    }

    /**
     * Any alpha other than 255 counts as disabled.
     */
    private fun isEnabled(action: Action): Boolean =
        action.icon.alpha == 255

    /**
     * For live playback, skip-next is enabled only when a badge view exists and its state is not
     * active; otherwise it follows hasNextMedia.
     */
    private fun updateSkipNext() {
        setEnabled(
            skipNextAction,
            if (playerAdapter.isLive) {
                liveBadgeViewRef.get()?.state?.active == false
            } else {
                playerAdapter.infoProvider.hasNextMedia()
            }
        )
    }

    /**
     * Runs at most one job at a time. It polls every 300 ms until no seek has been counted in the
     * last 300 ms, then zeroes the count and restores the 10 s step.
     */
    private fun startResetSeekIncrementJob() {
        if (resetSeekIncrementJob?.isActive != true) {
            resetSeekIncrementJob = scope.launch {
                while (System.currentTimeMillis() - seekCountLastUpdatedAtMillis <= seekUpdateCheckIntervalMillis) {
                    delay(seekUpdateCheckIntervalMillis)
                }
                seekCount = 0
                (playbackRowPresenter as? PlaybackTransportRowPresenter)?.apply {
                    defaultSeekIncrement = getSecondsAsDurationFraction(TimeUnit.MILLISECONDS.toSeconds(MINIMUM_TIME_TO_SKIP_TO_PREVIOUS))
                }
            }
        }
    }

    /**
     * Does nothing while seeking is disabled, such as during ads or before preparation.
     */
    fun rewind() {
        if (isSeekEnabled()) playerAdapter.rewind()
    }

    fun fastForward() {
        if (isSeekEnabled()) playerAdapter.fastForward()
    }

    /**
     * An out-of-range index yields null, which turns subtitles off, stores a null track id and
     * sets the CC action to index 0.
     */
    fun selectTextTrack(index: Int) {
        val textTracks = playerAdapter.textTracks ?: return
        val textTrack = textTracks.getOrNull(index)
        VHXApplication.getPreferences().textTrackId = textTrack?.languageCode
        playerAdapter.selectTextTrack(textTrack)

        subtitlesAction.index = if (textTrack == null) 0 else 1

        // Redraws the CC action only if it is present in the secondary row.
        secondaryActionsAdapter?.apply {
            indexOf(subtitlesAction).takeIf { it > -1 }
                ?.run { notifyArrayItemRangeChanged(this, 1) }
        }
    }

    /**
     * Applies the speed to the adapter, moves the speed action to the matching entry and refreshes
     * that item in the row.
     */
    fun setPlaybackSpeed(speed: Float) {
        playerAdapter.setPlaybackSpeed(speed)
        playbackSpeedAction.index = PlaybackSpeed.indexOf(speed)

        secondaryActionsAdapter?.apply {
            notifyArrayItemRangeChanged(indexOf(playbackSpeedAction), 1)
        }
    }

    /**
     * Runs on an io thread. With a saved position it builds a copy whose PlayState carries those
     * seconds. With none, the callable returns null, which Single treats as an error, so
     * onErrorReturn falls back to the unchanged video. The result is handled on the main thread.
     */
    fun startPlayback(ottVideoInfo: OttVideoInfo, block: (PlaybackInfo.Builder.() -> Unit)? = null): Disposable {
        return Single.fromCallable { restartPositionInSecs?.let { restartPositionInSecs -> ottVideoInfo.copy(playState = PlayState(ottVideoInfo.id, restartPositionInSecs)) } }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn { ottVideoInfo }
            .subscribe { currentVideoInfo, _ ->
                restartPositionInSecs = null
                this@TvPlaybackControlGlue.currentVideoInfo = currentVideoInfo
                // Live videos drop the speed action; other videos add it once at the end of the
                // secondary row.
                if (currentVideoInfo.isLiveVideo) {
                    secondaryActionsAdapter?.remove(playbackSpeedAction)
                } else {
                    if (secondaryActionsAdapter?.indexOf(playbackSpeedAction) == -1) {
                        secondaryActionsAdapter?.add(playbackSpeedAction)
                    }
                }
                // The optional builder block is passed straight to the adapter.
                playerAdapter.startPlayback(currentVideoInfo, block)
            }
    }

    /**
     * Saves the position only if it is non-negative and none is saved yet, so a second stop keeps
     * the first. For example, 95 400 ms saves 95.
     */
    fun savePositionAndStopPlayback() {
        val currentPositionInSecs = TimeUnit.MILLISECONDS.toSeconds(currentPosition)
        if (currentPositionInSecs >= 0L && restartPositionInSecs == null) {
            restartPositionInSecs = currentPositionInSecs
        }
        playerAdapter.stopPlayback()
    }

    /**
     * Restarts only when both a video and a saved position exist. Returns the subscription, or
     * null when nothing restarts.
     */
    fun restorePositionAndStartPlayback(): Disposable? {
        currentVideoInfo?.takeIf { restartPositionInSecs != null }?.let { videoToPlay ->
            return startPlayback(videoToPlay)
        }
        return null
    }

    interface Listener {
        fun onSubtitlesAction()
        fun onPlaybackSpeedAction()
        fun onPreviousMediaAction()
        fun onNextMediaAction()
        fun onStopMediaAction()
        fun onError(exception: Exception)
        fun onShouldShowLiveNotStartedMessage(show: Boolean)
    }

    /**
     * Row presenter that centres initial focus in the control bar, shows the glue's title and
     * subtitle, and adapts the time and progress views to the stream.
     */
    inner class CenteredFocusPlaybackTransportRowPresenter : PlaybackTransportRowPresenter() {

        init {
            // Uses reflection on Leanback internals to call setDefaultFocusToMiddle(true) on the
            // controls presenter; with five primary actions the middle one is play/pause. If the
            // lookup fails, the exception is logged and the default focus stays.
            try {
                val playbackControlsPresenterField = this::class.java.superclass?.getDeclaredField("mPlaybackControlsPresenter")?.apply {
                    isAccessible = true
                }

                Class.forName("androidx.leanback.widget.ControlBarPresenter")
                    .getDeclaredMethod("setDefaultFocusToMiddle", Boolean::class.javaPrimitiveType).apply {
                        isAccessible = true
                    }.invoke(playbackControlsPresenterField?.get(this), true)
            } catch (e: Exception) {
                debugLog("Unable to center focus", e)
            }
            // The description shows the glue's title and subtitle, which are the video's title and
            // description.
            setDescriptionPresenter(object : AbstractDetailsDescriptionPresenter() {
                override fun onBindDescription(vh: AbstractDetailsDescriptionPresenter.ViewHolder, item: Any) {
                    vh.title.text = this@TvPlaybackControlGlue.title
                    vh.subtitle.text = this@TvPlaybackControlGlue.subtitle
                }
            })
        }

        /**
         * Hides the progress bar when seeking is not allowed and the time labels for live
         * playback. It then captures the live badge view with its initial state and installs the
         * glue as key listener, so onKey sees the row's keys.
         */
        override fun onBindRowViewHolder(vh: RowPresenter.ViewHolder, item: Any) {
            super.onBindRowViewHolder(vh, item)
            vh.view.run {
                findViewById<View>(androidx.leanback.R.id.playback_progress)?.visibility = if (rowPlayerAdapter.canSeek) View.VISIBLE else View.GONE
                findViewById<View>(androidx.leanback.R.id.current_time)?.visibility = if (!rowPlayerAdapter.isLive) View.VISIBLE else View.GONE
                findViewById<View>(androidx.leanback.R.id.separate_time)?.visibility = if (!rowPlayerAdapter.isLive) View.VISIBLE else View.GONE
                findViewById<View>(androidx.leanback.R.id.total_time)?.visibility = if (!rowPlayerAdapter.isLive) View.VISIBLE else View.GONE
                liveBadgeViewRef = WeakReference(findViewById<LiveBadgeView>(R.id.live_badge_view)?.apply {
                    state = rowPlayerAdapter.getLiveBadge()
                })
            }
            vh.setOnKeyListener(this@TvPlaybackControlGlue)
        }

        /**
         * Removes the key listener so an unbound row no longer calls onKey.
         */
        override fun onUnbindRowViewHolder(vh: RowPresenter.ViewHolder) {
            super.onUnbindRowViewHolder(vh)
            vh.setOnKeyListener(null)
        }
    }
}
