/*
 * Drives one PlayerAdapter for a video screen and turns player events and user actions into copies
 * of the PlayerView.State held in state. A video plays in steps: notifyPlaybackInfoLoaded stores
 * the info on the adapter, startPlayback registers playerEventListener and starts the adapter, and
 * stop or onChangingVideo undo both. On each event the listener republishes position, duration,
 * buffering, tracks and available actions, and saves continue-watching progress for non-trailer,
 * non-live videos. Player errors go either to the crypto callback or to an ended state carrying
 * the error. A main-thread handler hides the controls a few seconds after they were shown if the
 * video is still playing.
 */
package tv.vhx.video.player

import android.graphics.Rect
import android.media.MediaCodec
import android.os.Handler
import android.os.Looper
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.SimpleVimeoVideoPlayerListener
import com.valrebex.player.core.TextTrack
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.video.Duration
import tv.vhx.interactors.collection.ContinueWatchingInteractor
import tv.vhx.ui.item.ContextParent

/**
 * Runs the phone player for a video screen: starts and stops its [PlayerAdapter], and keeps
 * [state] (what the [PlayerView] shows) up to date with the player's events.
 */
class PlaybackControlGlue(
    val playerAdapter: PlayerAdapter,
    private val state: MutableStateFlow<PlayerView.State>,
    private val mediaInfoProvider: MediaInfoProvider,
    private val onCryptoException: (MediaCodec.CryptoException) -> Unit
) {

    companion object {
        /**
         * 3 seconds, which is 3000 ms.
         */
        private val HIDE_CONTROLS_DELAY_MS = TimeUnit.SECONDS.toMillis(3)
    }

    /**
     * Tells the glue about the surrounding media; its answers decide the skip actions and what the
     * continue-watching record holds.
     */
    interface MediaInfoProvider {
        fun isTrailer(): Boolean
        fun hasPreviousMedia(): Boolean
        fun hasNextMedia(): Boolean
        fun nextMediaId(): Long?
        fun contextParent(): ContextParent?
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs on the main thread once the delay has passed; a paused or ended video keeps its
     * controls on screen.
     */
    private val hideControls = Runnable {
        if (playerAdapter.isPlaying) state.value = state.value.copy(controlsVisible = false)
    }
    private var playbackDisposable: Disposable? = null

    val playerEventListener = object : SimpleVimeoVideoPlayerListener {
        override fun onVideoPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            publish()
        }

        override fun onVideoPlayerProgress(currentTimecode: Long) {
            // Progress from the shared player while it plays another video is ignored, so neither
            // the state nor the saved progress changes.
            if (!playerAdapter.isCurrent) return
            publish()
            // Trailers and live streams are never saved for continue watching; other videos are
            // saved on every progress event.
            if (!mediaInfoProvider.isTrailer() && !playerAdapter.isLive) {
                ContinueWatchingInteractor.storeContinueWatching(
                    ContinueWatchingInteractor.ContinueWatchingInfo(
                        playerAdapter.duration.millis, currentTimecode, mediaInfoProvider.nextMediaId(), mediaInfoProvider.contextParent()
                    )
                )
            }
        }

        override fun onVideoSizeChanged(width: Int, height: Int) {
            if (playerAdapter.isCurrent) playerAdapter.onVideoRect(Rect(0, 0, width, height))
        }

        override fun onVideoPlayerError(exception: Exception?) {
            // Walks the cause chain, so a CryptoException wrapped inside other exceptions is still
            // found; a null exception gives an empty sequence and so goes to the else branch.
            val cryptoException = generateSequence<Throwable>(exception) { it.cause }.filterIsInstance<MediaCodec.CryptoException>().firstOrNull()
            if (cryptoException != null) {
                onCryptoException(cryptoException)
            } else {
                AnalyticsClient.logPlaybackError()
                // Other errors end playback and leave the controls visible; a null exception still
                // shows a generic error.
                stop(state = PlayerView.PlaybackState.ENDED)
                state.value = state.value.copy(error = exception ?: Exception("Playback failed"))
            }
        }
    }

    fun notifyMetadataLoaded(video: OttVideo) {
        state.value = state.value.copy(title = video.title.orEmpty(), playbackActions = actions())
    }

    fun notifyPlaylistLoaded() {
        state.value = state.value.copy(playbackActions = actions())
    }

    /**
     * [startTimer] is for info that is about to play: the controls then hide after a while of
     * playback.
     */
    fun notifyPlaybackInfoLoaded(playbackInfo: PlaybackInfo?, startTimer: Boolean) {
        // The info is stored even when null, and the actions are rebuilt from it, so PlayPause is
        // enabled only once info exists.
        playerAdapter.playbackInfo = playbackInfo
        state.value = state.value.copy(isLoading = false, playbackActions = actions())
        if (startTimer) showControls()
    }

    /**
     * Plays the info last loaded for [video].
     */
    fun startPlayback(video: OttVideo) {
        // Does nothing unless the stored info belongs to this video, for example when the stored
        // info is still another video's.
        val playbackInfo = playerAdapter.playbackInfo?.takeIf { it.videoId == video.id } ?: return
        playerAdapter.player.addVideoPlayerListener(playerEventListener)
        state.value = state.value.copy(isLoading = true, playbackState = PlayerView.PlaybackState.PLAYING, error = null, message = null)
        // Cancels an earlier load that may still be fetching its stream, so only the latest call
        // reaches the player.
        playbackDisposable?.dispose()
        // Load failures, such as a missing compatible stream, take the same path as player errors;
        // a Throwable that is not an Exception arrives as null and shows the generic error.
        playbackDisposable = playerAdapter.play(playbackInfo) { error -> playerEventListener.onVideoPlayerError(error as? Exception) }
    }

    fun togglePlayPause() {
        if (playerAdapter.isPlaying) playerAdapter.pause() else playerAdapter.resume()
        // Restarts the hide timer in both cases; the controls only hide if the video is playing
        // when it fires.
        showControls()
    }

    fun selectTextTrack(textTrack: TextTrack?) {
        // The language code is saved, so later videos pick their track through the preference;
        // null is stored too.
        VHXApplication.preferences.textTrackId = textTrack?.languageCode
        playerAdapter.selectTextTrack(textTrack)
        state.value = state.value.copy(selectedTextTrack = textTrack)
    }

    /**
     * Shows the controls; while the video plays they hide again after a few seconds.
     */
    fun showControls() {
        state.value = state.value.copy(controlsVisible = true)
        // Removing the pending hide first keeps a single timer, counted from the latest call.
        handler.removeCallbacks(hideControls)
        handler.postDelayed(hideControls, HIDE_CONTROLS_DELAY_MS)
    }

    fun showMessage(message: String) {
        state.value = state.value.copy(message = message)
    }

    fun stop(state: PlayerView.PlaybackState? = null) {
        // Cancels the pending load, stops the player only if it plays this video, detaches the
        // listener so later events are not published, and cancels the hide timer; the playback
        // state becomes the given one, null by default.
        playbackDisposable?.dispose()
        playerAdapter.stop()
        playerAdapter.player.removeVideoPlayerListener(playerEventListener)
        handler.removeCallbacks(hideControls)
        this.state.value = this.state.value.copy(isLoading = false, playbackState = state, controlsVisible = true)
    }

    /**
     * Leaves the current video before another one is loaded.
     */
    fun onChangingVideo() {
        stop()
        // Clearing the info makes isCurrent false, so the adapter ignores the shared player until
        // new info is loaded; the whole state then goes back to its defaults.
        playerAdapter.playbackInfo = null
        state.value = PlayerView.State()
    }

    private fun publish() {
        // Nothing is published while the shared player is playing another video.
        if (!playerAdapter.isCurrent) return
        val current = state.value
        state.value = current.copy(
            isLoading = playerAdapter.isBuffering,
            playbackState = when {
                playerAdapter.isPlaying -> PlayerView.PlaybackState.PLAYING
                playerAdapter.isPaused -> PlayerView.PlaybackState.PAUSED
                playerAdapter.isEnded -> PlayerView.PlaybackState.ENDED
                else -> current.playbackState
            },
            currentTime = Duration(playerAdapter.currentPosition),
            videoDuration = playerAdapter.duration,
            liveBadge = playerAdapter.getLiveBadge(current.liveBadge),
            textTracks = playerAdapter.textTracks,
            selectedTextTrack = VHXApplication.preferences.getSelectedTrack(playerAdapter.textTracks),
            playbackActions = actions()
        )
    }

    /**
     * SkipNext is never offered for a trailer, and Subtitles is offered only once play has loaded
     * text tracks.
     */
    private fun actions(): Map<PlayerAdapter.Action, Boolean> = mapOf(
        PlayerAdapter.Action.PlayPause to (playerAdapter.playbackInfo != null),
        PlayerAdapter.Action.SkipPrevious to mediaInfoProvider.hasPreviousMedia(),
        PlayerAdapter.Action.SkipNext to (!mediaInfoProvider.isTrailer() && mediaInfoProvider.hasNextMedia()),
        PlayerAdapter.Action.Subtitles to playerAdapter.textTracks.isNotEmpty()
    )
}
