package tv.vhx.video.playback

import android.support.v4.media.session.MediaSessionCompat
import com.valrebex.player.core.VimeoVideoPlayer

/**
 * Plays, pauses, seeks and stops [player] from the media buttons of a Bluetooth headset or car,
 * while registered on [VHXPlayerService].
 */
class PlayerMediaSessionHandler(private val player: VimeoVideoPlayer) : MediaSessionCompat.Callback() {

    /**
     * exoPlayer is null while no video is loaded, and the button then does nothing.
     */
    override fun onPlay() {
        player.exoPlayer?.play()
    }

    override fun onPause() {
        player.exoPlayer?.pause()
    }

    override fun onSeekTo(pos: Long) {
        player.exoPlayer?.seekTo(pos)
    }

    /**
     * Stop goes to the app's player rather than its exoPlayer, so it also works with none loaded.
     */
    override fun onStop() = player.stop()
}
