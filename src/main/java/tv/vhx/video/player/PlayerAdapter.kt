/*
 * Wraps the app's shared VimeoVideoPlayer for one PlaybackInfo. isCurrent compares video ids, and
 * the private exoPlayer is null whenever the ids differ, so every state, position and control
 * member falls back to false, zero, null or a no-op. play fetches the stream and text tracks on
 * the IO scheduler and starts the player on the main thread. The glue sets playbackInfo before
 * calling play and clears it when the video changes. Live and DVR values come from the ExoPlayer's
 * current media item and timeline.
 */
package tv.vhx.video.player

import android.graphics.Rect
import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.gms.cast.framework.CastContext
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.TextTrack
import com.valrebex.player.core.VimeoVideoPlayer
import com.valrebex.player.ott.api.OttClient
import com.valrebex.player.ott.models.video.NoCompatibleStreamException
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.Duration
import tv.vhx.ui.live.LivePlayerAdapter
import tv.vhx.util.download.DLManager

/**
 * The phone's hold on the app's [VimeoVideoPlayer]: it plays a [PlaybackInfo] and tells where
 * playback is. Everything it tells is about its own video; while the player plays another, it
 * reports nothing playing. Positions are in seconds.
 */
class PlayerAdapter(val player: VimeoVideoPlayer, val onVideoRect: (Rect) -> Unit) : LivePlayerAdapter {

    enum class Action { PlayPause, SkipPrevious, SkipNext, Subtitles }

    /**
     * The video this adapter plays or is about to play.
     */
    var playbackInfo: PlaybackInfo? = null
        internal set

    var textTracks: List<TextTrack> = emptyList()
        private set

    /**
     * The null check keeps a missing playbackInfo from matching a player that has no info, which
     * would otherwise compare null with null.
     */
    internal val isCurrent: Boolean
        get() = playbackInfo != null && player.playbackInfo?.videoId == playbackInfo?.videoId

    private val exoPlayer
        get() = player.exoPlayer?.takeIf { isCurrent }

    private val isActive: Boolean
        get() = exoPlayer?.playbackState.let { it == Player.STATE_BUFFERING || it == Player.STATE_READY }

    val isCasting: Boolean
        get() = runCatching { CastContext.getSharedInstance()?.sessionManager?.currentCastSession?.isConnected == true }.getOrDefault(false)

    val isPlaying: Boolean
        get() = isActive && exoPlayer?.playWhenReady == true

    val isPaused: Boolean
        get() = isActive && exoPlayer?.playWhenReady == false

    internal val isBuffering: Boolean
        get() = exoPlayer?.playbackState == Player.STATE_BUFFERING

    internal val isEnded: Boolean
        get() = exoPlayer?.playbackState == Player.STATE_ENDED

    val currentPosition: Long
        get() = TimeUnit.MILLISECONDS.toSeconds(exoPlayer?.currentPosition ?: 0L)

    /**
     * An unknown duration (C.TIME_UNSET) becomes 0, and milliseconds are truncated to whole
     * seconds, so 90500 ms gives 90.
     */
    val duration: Duration
        get() = Duration(TimeUnit.MILLISECONDS.toSeconds(exoPlayer?.duration?.takeUnless { it == C.TIME_UNSET } ?: 0L))

    override val isLive: Boolean
        get() = exoPlayer?.isCurrentMediaItemLive == true

    override val isLiveDvr: Boolean
        get() = isLive && exoPlayer?.isCurrentMediaItemSeekable == true

    override val behindDefaultPositionTimeMs: Long?
        get() {
            // Null unless a seekable live stream with a non-empty timeline is playing; the result
            // is how many ms the position lies behind the window's default position, so a default
            // of 60000 and a position of 45000 give 15000.
            val exoPlayer = exoPlayer?.takeIf { isLiveDvr && !it.currentTimeline.isEmpty } ?: return null
            val window = exoPlayer.currentTimeline.getWindow(exoPlayer.currentMediaItemIndex, Timeline.Window())
            return window.defaultPositionMs - exoPlayer.currentPosition
        }

    /**
     * Fetches the stream and text tracks of [playbackInfo] off the main thread, then plays it with
     * the text track the user last chose.
     */
    internal fun play(playbackInfo: PlaybackInfo, onError: (Throwable) -> Unit): Disposable =
        Single.fromCallable { (playbackInfo.streamProvider.stream ?: throw NoCompatibleStreamException()) to textTracksOf(playbackInfo) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (stream, tracks) ->
                textTracks = tracks
                // Runs on the main thread; a missing stream instead throws
                // NoCompatibleStreamException inside the callable and reaches onError. textTracks
                // is set just before this call, so the glue's next publish shows the tracks.
                player.play(playbackInfo, stream, tracks)
                // Selects the track matching the saved preference from the tracks just loaded.
                player.selectTextTrack(VHXApplication.preferences.getSelectedTrack(tracks))
            }, onError)

    fun resume() {
        exoPlayer?.play()
    }

    fun pause() {
        exoPlayer?.pause()
    }

    fun seekTo(seconds: Long) {
        // Converts seconds to ms, so 90 becomes 90000; nothing happens while the player plays
        // another video.
        exoPlayer?.seekTo(TimeUnit.SECONDS.toMillis(seconds))
    }

    fun selectTextTrack(textTrack: TextTrack?) {
        // Guarded by isCurrent, so one screen cannot change the tracks of another video's
        // playback.
        if (isCurrent) player.selectTextTrack(textTrack)
    }

    internal fun stop() {
        // Guarded by isCurrent, so stopping one screen's adapter leaves another video's playback
        // running.
        if (isCurrent) player.stop()
    }

    /**
     * The video's text tracks: a downloaded file where there is one, else the API's.
     */
    private fun textTracksOf(playbackInfo: PlaybackInfo): List<TextTrack> {
        // Without API subtitles there are no tracks, and no descriptions are fetched.
        if (playbackInfo.subtitles.isEmpty()) return emptyList()
        // blockingGet is reached from play's IO thread; a failed fetch leaves described empty.
        val described = runCatching { OttClient.getInstance().textTracksFor(playbackInfo.videoId).blockingGet() }.getOrDefault(emptyList())
        return playbackInfo.subtitles.mapNotNull { apiTextTrack ->
            val file = DLManager.getTextTrackFile(apiTextTrack.id)
            val track = described.firstOrNull { it.id == apiTextTrack.id }
            // A downloaded file takes priority: the described track, or a bare track with just the
            // id, gets the file's URI. Without a file the described track is used, and an id with
            // no description is dropped.
            if (file.exists()) (track ?: TextTrack(apiTextTrack.id)).copy(url = Uri.fromFile(file).toString()) else track
        }
    }
}
