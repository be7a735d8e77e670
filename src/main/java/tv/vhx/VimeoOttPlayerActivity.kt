/*
 * Ties an activity's lifecycle to the player service and to Cast. onStart binds the service and
 * onStop unbinds it, so playerService is set only between the connection callback and the stop.
 * onResume registers the session listener and onPause removes it, so the Cast hooks reach
 * subclasses only while the activity is in the foreground. The mini controller fragment is added
 * once, on first creation, and left for the fragment manager to restore after recreation.
 */
package tv.vhx

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.commit
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.widget.MiniControllerFragment
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import tv.vhx.extension.debugLog
import tv.vhx.video.playback.VHXPlayerService

/**
 * The base of the activities that play videos: binds [VHXPlayerService] while started, shows the
 * Cast mini controller in the layout's `castMiniController` container and reports the Cast
 * session's start and end to subclasses. Without Google Play services (or Cast options) Cast does
 * not start and the hooks are never called.
 */
open class VimeoOttPlayerActivity : AppCompatActivity() {

    /**
     * Null before the asynchronous connection arrives, after onStop, after the service process
     * dies, and whenever the binder is not a VHXPlayerService.LocalBinder, because the safe cast
     * then yields null.
     */
    var playerService: VHXPlayerService? = null
        private set

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            playerService = (binder as? VHXPlayerService.LocalBinder)?.service
        }

        // Android calls this only when the service's process goes away; the binding itself stays,
        // so onServiceConnected may set the field again later.
        override fun onServiceDisconnected(name: ComponentName?) {
            playerService = null
        }
    }

    /**
     * Resolved on first access, in onPostCreate. Checking Play services first keeps
     * getSharedInstance from being called where it cannot work, and any exception it throws is
     * logged and turned into null, so every Cast call below is skipped through the safe calls.
     */
    private val castContext: CastContext? by lazy {
        try {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext) == ConnectionResult.SUCCESS) {
                CastContext.getSharedInstance(applicationContext)
            } else null
        } catch (e: Exception) {
            debugLog("Cast is unavailable", e)
            null
        }
    }

    /**
     * A resumed session is reported exactly like a new one, so subclasses need only one start
     * hook; the starting, failed and suspended callbacks are ignored.
     */
    private val castSessionListener = object : SessionManagerListener<CastSession> {
        override fun onSessionStarted(session: CastSession, sessionId: String) = this@VimeoOttPlayerActivity.onSessionStarted()
        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) = this@VimeoOttPlayerActivity.onSessionStarted()
        override fun onSessionEnding(session: CastSession) = this@VimeoOttPlayerActivity.onSessionEnding()
        override fun onSessionEnded(session: CastSession, error: Int) = this@VimeoOttPlayerActivity.onSessionEnded()
        override fun onSessionStarting(session: CastSession) = Unit
        override fun onSessionStartFailed(session: CastSession, error: Int) = Unit
        override fun onSessionResuming(session: CastSession, sessionId: String) = Unit
        override fun onSessionResumeFailed(session: CastSession, error: Int) = Unit
        override fun onSessionSuspended(session: CastSession, reason: Int) = Unit
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        val hasMiniControllerContainer = findViewById<View>(R.id.castMiniController) != null
        // savedInstanceState is null only on first creation; after recreation the fragment manager
        // restores the fragment added earlier, so adding again would stack a second controller
        // into the container.
        if (savedInstanceState == null && hasMiniControllerContainer && castContext != null) {
            // allowStateLoss lets the commit run even if the state was already saved; the add is
            // then lost if the activity is restored from that state.
            supportFragmentManager.commit(allowStateLoss = true) { add(R.id.castMiniController, MiniControllerFragment()) }
        }
    }

    override fun onStart() {
        super.onStart()
        // BIND_AUTO_CREATE creates the service if it is not running; playerService stays null
        // until onServiceConnected runs later on the main thread.
        bindService(Intent(this, VHXPlayerService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onResume() {
        super.onResume()
        castContext?.sessionManager?.addSessionManagerListener(castSessionListener, CastSession::class.java)
    }

    override fun onPause() {
        // Removes the same listener object that onResume added, so a session change while paused
        // calls no hook.
        castContext?.sessionManager?.removeSessionManagerListener(castSessionListener, CastSession::class.java)
        super.onPause()
    }

    override fun onStop() {
        unbindService(serviceConnection)
        // Cleared by hand because unbindService does not call onServiceDisconnected.
        playerService = null
        super.onStop()
    }

    /** A Cast session started or resumed: the mini controller shows. */
    open fun onSessionStarted() = Unit

    /** The Cast session is about to end. */
    open fun onSessionEnding() = Unit

    /** The Cast session ended: the mini controller hides. */
    open fun onSessionEnded() = Unit
}
