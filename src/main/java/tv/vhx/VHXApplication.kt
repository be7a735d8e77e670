package tv.vhx

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.valrebex.player.core.VimeoVideoPlayer
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.ui.access.AuthViewModel
import tv.vhx.util.Device

/**
 * Everything in the companion is set in onCreate; reading a lateinit member before then throws
 * UninitializedPropertyAccessException.
 */
class VHXApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set first, because res, version and the other companion members read context.
        context = this
        preferences = Preferences(this)
        player = VimeoVideoPlayer(this)
        uiHandler = Handler(Looper.getMainLooper())
        AnalyticsClient.start(this)
    }

    companion object {

        private const val AMAZON_INSTALLER = "com.amazon.venezia"

        /**
         * Renamed for the JVM so this getter does not clash with getContext() below; Java sees
         * both context() and getContext().
         */
        @get:JvmName("context")
        lateinit var context: Context
            private set

        fun getContext(): Context = context

        @get:JvmName("preferences")
        lateinit var preferences: Preferences
            private set

        fun getPreferences(): Preferences = preferences

        lateinit var uiHandler: Handler
            private set

        /**
         * Here the function is renamed instead, to uiHandlerCall(), leaving getUiHandler() to the
         * property's getter.
         */
        @JvmName("uiHandlerCall")
        fun getUiHandler(): Handler = uiHandler

        /**
         * The app's one video player; read as `player` or `getPlayer()`.
         */
        @get:JvmName("player")
        lateinit var player: VimeoVideoPlayer
            private set

        fun getPlayer(): VimeoVideoPlayer = player

        val res: Resources
            get() = context.resources

        val version: String
            get() = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()

        val displayVersion: String
            get() = "v$version"

        /**
         * Any base URL on a QA host; the production API and other hosts are not.
         */
        val isUsingQaServer: Boolean
            get() = preferences.baseUrl.contains("qa")

        @Suppress("DEPRECATION")
        val wasInstalledFromAmazon: Boolean
            get() = context.packageManager.getInstallerPackageName(context.packageName) == AMAZON_INSTALLER

        /**
         * With no [formatArgs] the string comes as written, format specifiers and all, for the
         * caller to format.
         */
        fun getString(@StringRes resId: Int, vararg formatArgs: Any?): String =
            if (formatArgs.isEmpty()) res.getString(resId) else res.getString(resId, *formatArgs)

        fun getColor(@ColorRes resId: Int): Int = ContextCompat.getColor(context, resId)

        /**
         * Ends the session: forgets the user and their cached lists, keeping their e-mail as
         * [Preferences.getPreviousEmail] and their offline videos (cleared on sign-in only when
         * another user signs in).
         */
        fun signOut() {
            // Copied before the sign-out steps below run.
            preferences.previousEmail = preferences.userEmail
            AuthViewModel.signOut()
            VimeoOTTApiClient.clearLocalStorage(deleteOfflineContent = false)
        }

        /**
         * Starts the app afresh from its launcher screen (the TV's own on a TV), closing [activity] and its task.
         */
        fun restart(activity: Activity) {
            val packageManager = activity.packageManager
            val launchIntent = if (Device.isTv) packageManager.getLeanbackLaunchIntentForPackage(activity.packageName)
            else packageManager.getLaunchIntentForPackage(activity.packageName)
            // Without a launch intent nothing starts, yet the activity still finishes.
            launchIntent?.let { intent ->
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                activity.startActivity(intent)
            }
            activity.finish()
        }

        fun showToast(@StringRes resId: Int) = showToast(getString(resId))

        fun showToast(message: String) {
            // Posted to the main thread, so callers on any thread can show a toast.
            uiHandler.post { Toast.makeText(context, message, Toast.LENGTH_LONG).show() }
        }
    }
}
