package tv.vhx.video.playback

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.valrebex.player.ott.models.video.OttVideo
import retrofit2.HttpException
import tv.vhx.VHXApplication

/**
 * Bound by the player screens while they live; when the app's task is swiped away it stops the
 * app's player, so no video keeps playing without a screen.
 */
class VHXPlayerService : Service() {

    /**
     * Why a video cannot be played.
     */
    sealed class Reason : Exception() {
        object Unauthorized : Reason()
        object NotFound : Reason()
        object OfflinePlaybackUnavailable : Reason()
        object FileNotFound : Reason()

        companion object {
            /**
             * Other status codes give null, and the caller then handles the exception itself.
             */
            fun fromHttpExceptionOrNull(httpException: HttpException): Reason? = when (httpException.code()) {
                401, 403 -> Unauthorized
                404 -> NotFound
                else -> null
            }
        }
    }

    /**
     * For binding from within the app: it hands out the service object itself.
     */
    inner class LocalBinder : Binder() {
        val service: VHXPlayerService
            get() = this@VHXPlayerService
    }

    /**
     * The videos a cast session plays after the current one.
     */
    val castPlaylist = mutableListOf<OttVideo>()

    private val mediaSessionHandlers = mutableListOf<PlayerMediaSessionHandler>()
    private var mediaSession: MediaSessionCompat? = null

    override fun onBind(intent: Intent): IBinder = LocalBinder()

    /**
     * Media buttons go to the handler registered last, through a media session that lives while
     * any handler is registered.
     */
    fun registerBluetoothMediaSessionHandler(handler: PlayerMediaSessionHandler) {
        // Removing first moves a handler registered again to the end without a duplicate. The end
        // is the one media buttons reach.
        mediaSessionHandlers.remove(handler)
        mediaSessionHandlers.add(handler)
        // The session is made on the first registration and reused until the last handler leaves.
        val session = mediaSession ?: MediaSessionCompat(this, "VHXPlayerService").apply {
            setPlaybackState(
                PlaybackStateCompat.Builder()
                    .setActions(
                        PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
                            PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_SEEK_TO or
                            PlaybackStateCompat.ACTION_STOP
                    )
                    .build()
            )
            // Only an active session receives media buttons.
            isActive = true
            this@VHXPlayerService.mediaSession = this
        }
        session.setCallback(handler)
    }

    fun unregisterBluetoothMediaSessionHandler(handler: PlayerMediaSessionHandler) {
        mediaSessionHandlers.remove(handler)
        // Buttons go back to the handler registered before this one. With none left, the session
        // is released.
        val nextHandler = mediaSessionHandlers.lastOrNull()
        if (nextHandler != null) {
            mediaSession?.setCallback(nextHandler)
        } else {
            releaseMediaSession()
        }
    }

    private fun releaseMediaSession() {
        mediaSession?.release()
        mediaSession = null
    }

    override fun onDestroy() {
        // Handlers still registered lose the session with the service.
        mediaSessionHandlers.clear()
        releaseMediaSession()
        super.onDestroy()
    }

    /**
     * The task swiped away means no player screen is left, so the player goes and the service
     * stops itself.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        VHXApplication.player.removeVideoPlayer()
        stopSelf()
    }
}
