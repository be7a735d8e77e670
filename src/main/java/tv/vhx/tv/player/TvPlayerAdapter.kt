/*
 * Connects Leanback's transport controls to the app-wide player for one video at a time.
 * startPlayback stops any earlier video, fetches the text tracks, builds the playback info,
 * registers the listener and starts playing. The listener turns player events into Leanback
 * callbacks, using flags so that each change is reported once. stopPlayback saves the position,
 * cancels pending work and resets those flags; startPlayback calls it, and so does leaving the
 * host. The ExoPlayer is reached only while the wrapper reports isCurrent, so calls made while the
 * shared player holds another video do nothing.
 */
package tv.vhx.tv.player

import android.view.SurfaceHolder
import androidx.leanback.media.PlayerAdapter
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.SimpleVimeoVideoPlayerListener
import com.valrebex.player.core.TextTrack
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideoInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import tv.vhx.VHXApplication
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.live.LivePlayerAdapter
import tv.vhx.video.playbackInfoBuilder
import tv.vhx.video.player.PlaybackControlGlue

/**
 * Leanback's hold on the app's player for the TV: it plays an [OttVideoInfo] through the phone's
 * [tv.vhx.video.player.PlayerAdapter] from where the user stopped, steps back and forward, and
 * sends the play state to the API when playback stops or ends. Positions are in milliseconds.
 */
class TvPlayerAdapter(val infoProvider: PlaybackControlGlue.MediaInfoProvider) : PlayerAdapter(), LivePlayerAdapter {

    /**
     * Leanback's callback with the events of the app's player.
     */
    abstract class Callback : PlayerAdapter.Callback() {
        /**
         * These defaults do nothing, so a subclass overrides only what it needs; they are reached
         * through tvCallback, so a plain PlayerAdapter.Callback gets only Leanback's own events.
         */
        open fun onAdStarted(playerAdapter: TvPlayerAdapter) = Unit
        open fun onAdFinished(playerAdapter: TvPlayerAdapter) = Unit
        open fun onSubtitlesAvailable(playerAdapter: TvPlayerAdapter) = Unit
        open fun onShouldShowLiveNotStartedMessage(playerAdapter: TvPlayerAdapter, show: Boolean) = Unit
        open fun onGoToPreviousMediaPressed(playerAdapter: TvPlayerAdapter) = Unit
        open fun onGoToNextMediaPressed(playerAdapter: TvPlayerAdapter) = Unit
        open fun onError(exception: Exception) = Unit
    }

    companion object {
        /**
         * The 10 000 ms step for rewind and fastForward.
         */
        private val STEP_MS = TimeUnit.SECONDS.toMillis(10)
    }

    /**
     * Wraps the application-wide player; the other members read isCurrent from it to tell whether
     * the shared player holds this adapter's video.
     */
    private val player = tv.vhx.video.player.PlayerAdapter(VHXApplication.player) { }
    private val disposables = CompositeDisposable()
    /**
     * Null when the host set a callback of another class, so the extra events are dropped.
     */
    private val tvCallback: Callback? get() = callback as? Callback

    /**
     * Each flag holds the last value reported to the callback, so an event fires only on a change.
     */
    private var prepared = false
    private var bufferingReported = false
    private var playingAd = false
    private var subtitlesReported = false
    /**
     * Kept so the speed can be applied again when the listener meets a new ExoPlayer instance.
     */
    private var playbackSpeed = 1f

    /** Where the video is drawn; set by the screen once its surface exists. */
    var surfaceHolder: SurfaceHolder? = null
        set(value) {
            field = value
            // Applies the surface at once when the player is current; otherwise the listener
            // applies it at the next state event.
            exoPlayer?.setVideoSurfaceHolder(value)
        }
    /**
     * The ExoPlayer that last got the surface and speed; stopPlayback nulls it so the next start
     * binds them again.
     */
    private var surfaceOf: ExoPlayer? = null

    val playbackInfo: PlaybackInfo? get() = player.playbackInfo
    val textTracks: List<TextTrack>? get() = player.textTracks.takeIf { player.isCurrent }
    val isDisplayingAd: Boolean get() = exoPlayer?.isPlayingAd == true
    val canSeek: Boolean get() = exoPlayer?.isCurrentMediaItemSeekable == true

    override val isLive: Boolean get() = player.isLive
    override val isLiveDvr: Boolean get() = player.isLiveDvr
    override val behindDefaultPositionTimeMs: Long? get() = player.behindDefaultPositionTimeMs

    /**
     * Null when there is no ExoPlayer or it holds another video, which turns every call made
     * through it into a no-op.
     */
    private val exoPlayer: ExoPlayer? get() = VHXApplication.player.exoPlayer?.takeIf { player.isCurrent }

    private val listener = object : SimpleVimeoVideoPlayerListener {
        override fun onVideoPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            val exoPlayer = exoPlayer ?: return
            // Compared by identity, so the surface and speed are set once for each ExoPlayer
            // instance.
            if (surfaceOf !== exoPlayer) {
                surfaceOf = exoPlayer
                exoPlayer.setVideoSurfaceHolder(surfaceHolder)
                exoPlayer.setPlaybackSpeed(playbackSpeed)
            }
            // Fires at the first state event after each start, whatever the state is.
            if (!subtitlesReported) {
                subtitlesReported = true
                tvCallback?.onSubtitlesAvailable(this@TvPlayerAdapter)
            }
            // Only the first READY after a start counts; a READY after a seek or a rebuffer does
            // not report preparation again.
            if (playbackState == Player.STATE_READY && !prepared) {
                prepared = true
                callback?.onPreparedStateChanged(this@TvPlayerAdapter)
                callback?.onDurationChanged(this@TvPlayerAdapter)
            }
            val buffering = playbackState == Player.STATE_BUFFERING
            // Reports only transitions: BUFFERING then READY gives true once, then false once.
            if (buffering != bufferingReported) {
                bufferingReported = buffering
                callback?.onBufferingStateChanged(this@TvPlayerAdapter, buffering)
            }
            if (exoPlayer.isPlayingAd != playingAd) {
                playingAd = exoPlayer.isPlayingAd
                if (playingAd) tvCallback?.onAdStarted(this@TvPlayerAdapter) else tvCallback?.onAdFinished(this@TvPlayerAdapter)
            }
            callback?.onPlayStateChanged(this@TvPlayerAdapter)
            // ENDED is handled last, so Leanback has seen the final play state before onEnded
            // loops or moves on.
            if (playbackState == Player.STATE_ENDED) onEnded()
        }

        override fun onVideoPlayerProgress(currentTimecode: Long) {
            // Progress of a video held by another screen is ignored.
            if (!player.isCurrent) return
            callback?.onCurrentPositionChanged(this@TvPlayerAdapter)
            callback?.onBufferedPositionChanged(this@TvPlayerAdapter)
        }

        override fun onVideoPlayerError(exception: Exception?) {
            // A null exception is replaced, so onError always gets one.
            if (player.isCurrent) tvCallback?.onError(exception ?: Exception("Playback failed"))
        }
    }

    /**
     * Plays [ottVideoInfo] from where the user stopped (from the start when they finished it),
     * with its text tracks, at the quality the user chose; [block] may change the playback info.
     */
    fun startPlayback(ottVideoInfo: OttVideoInfo, block: (PlaybackInfo.Builder.() -> Unit)?) {
        // Saves the earlier video's position and cancels a pending track request, so an older
        // response cannot start an earlier video.
        stopPlayback()
        val video = ottVideoInfo.video
        tvCallback?.onShouldShowLiveNotStartedMessage(this, video.isLiveVideo && video.liveStatus == LiveStatus.PENDING)
        // Resumes from the saved timecode unless the video was completed or is live; with no play
        // state it starts at 0.
        val resumeTime = ottVideoInfo.playState?.takeUnless { it.completed || video.isLiveVideo }?.timecode ?: 0L
        val streamQuality = VHXApplication.preferences.streamQuality
        BrandInteractor.siteApiClient.video(video.id).apiTextTracks()
            .subscribeOn(Schedulers.io())
            .onErrorReturnItem(emptyList())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { subtitles ->
                val playbackInfo = video.playbackInfoBuilder
                    .setSubtitles(subtitles)
                    .setInitialTime(resumeTime)
                    .setMaxBitrate(streamQuality.maxBitrate)
                    .setMaxVideoHeight(streamQuality.maxVideoHeight)
                    .apply { block?.invoke(this) }
                    .build()
                // Set before play so that sendPlayState and the playbackInfo getter see the new
                // video id.
                player.playbackInfo = playbackInfo
                VHXApplication.player.addVideoPlayerListener(listener)
                // Throwables that are not Exceptions are wrapped; the subscription joins
                // disposables, so stopPlayback cancels it.
                player.play(playbackInfo) { error -> listener.onVideoPlayerError(error as? Exception ?: Exception(error)) }.addTo(disposables)
                callback?.onMetadataChanged(this)
            }.addTo(disposables)
    }

    /**
     * Stops the video and sends where the user stopped to the API.
     */
    fun stopPlayback() {
        // Runs before player.stop(), so it reads the position and duration before the player is
        // stopped.
        sendPlayState()
        disposables.clear()
        player.stop()
        VHXApplication.player.removeVideoPlayerListener(listener)
        // Cleared so the next start reports preparation, subtitles and the surface again; the
        // callback below tells Leanback that prepared is now false.
        prepared = false
        subtitlesReported = false
        surfaceOf = null
        callback?.onPreparedStateChanged(this)
    }

    fun selectTextTrack(textTrack: TextTrack?) = player.selectTextTrack(textTrack)

    fun setPlaybackSpeed(speed: Float) {
        // Kept even without an ExoPlayer, so the listener applies it later.
        playbackSpeed = speed
        exoPlayer?.setPlaybackSpeed(speed)
    }

    fun seekToDefaultPosition() {
        exoPlayer?.seekToDefaultPosition()
    }

    override fun play() = player.resume()

    override fun pause() {
        player.pause()
        // Pausing also saves the position to the API.
        sendPlayState()
    }

    override fun isPlaying(): Boolean = player.isPlaying

    override fun isPrepared(): Boolean = prepared

    override fun seekTo(positionInMs: Long) {
        exoPlayer?.seekTo(positionInMs)
        // Reports the new position at once, without waiting for a progress event.
        callback?.onCurrentPositionChanged(this)
    }

    /**
     * From 4 000 ms it goes to 0, never below.
     */
    override fun rewind() = seekTo((currentPosition - STEP_MS).coerceAtLeast(0L))

    /**
     * From 95 000 ms in a 100 000 ms video it goes to 100 000.
     */
    override fun fastForward() = seekTo((currentPosition + STEP_MS).coerceAtMost(duration.coerceAtLeast(0L)))

    override fun next() {
        tvCallback?.onGoToNextMediaPressed(this)
    }

    override fun previous() {
        tvCallback?.onGoToPreviousMediaPressed(this)
    }

    /**
     * An unset duration becomes -1, which sendPlayState skips.
     */
    override fun getDuration(): Long = exoPlayer?.duration?.takeUnless { it == C.TIME_UNSET } ?: -1L

    override fun getCurrentPosition(): Long = exoPlayer?.currentPosition ?: 0L

    override fun getBufferedPosition(): Long = exoPlayer?.bufferedPosition ?: 0L

    override fun onDetachedFromHost() {
        stopPlayback()
    }

    /**
     * Loops the video when the user asked for it; otherwise goes on to the next one when continuous
     * playback is on.
     */
    private fun onEnded() {
        // Saves the finished position first. Looping wins over continuous playback, and
        // onPlayCompleted fires only when neither applies.
        sendPlayState()
        when {
            VHXApplication.preferences.loopVideos -> {
                seekTo(0)
                play()
            }
            VHXApplication.preferences.continuousPlayback && infoProvider.hasNextMedia() -> tvCallback?.onGoToNextMediaPressed(this)
            else -> callback?.onPlayCompleted(this)
        }
    }

    private fun sendPlayState() {
        // Only the current, non-live video with an id is saved.
        val videoId = playbackInfo?.videoId?.takeIf { player.isCurrent && !isLive } ?: return
        // A zero or unknown (-1) duration sends nothing.
        val durationMs = duration.takeIf { it > 0 } ?: return
        // Sent in whole seconds, truncated (90 500 ms gives 90); errors are ignored, and the call
        // is kept out of disposables so stopPlayback's clear() does not cancel it.
        BrandInteractor.siteApiClient.video(videoId)
            .updatePlayState(TimeUnit.MILLISECONDS.toSeconds(currentPosition), TimeUnit.MILLISECONDS.toSeconds(durationMs))
            .subscribeOn(Schedulers.io())
            .onErrorComplete()
            .subscribe()
    }
}
