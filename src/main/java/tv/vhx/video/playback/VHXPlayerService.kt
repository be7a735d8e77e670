package tv.vhx.video.playback

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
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
            fun fromHttpExceptionOrNull(httpException: HttpException): Reason? = when (httpException.code()) {
                401, 403 -> Unauthorized
                404 -> NotFound
                else -> null
            }
        }
    }

    inner class LocalBinder : Binder() {
        val service: VHXPlayerService
            get() = this@VHXPlayerService
    }

    /**
     * The videos a cast session plays after the current one.
     */
    val castPlaylist = mutableListOf<OttVideo>()

    override fun onBind(intent: Intent): IBinder = LocalBinder()

    override fun onTaskRemoved(rootIntent: Intent?) {
        VHXApplication.player.removeVideoPlayer()
        stopSelf()
    }
}
