/*
 * Asks Play's update service for a newer version and holds its info in memory when a flexible
 * update is allowed and the user has not declined that version code. shouldStartSession only
 * reflects whether that info is held, so it stays false until checkForUpdate's listener has run.
 * startSession binds the row with the info held at that moment. Either button ends the session,
 * which clears the held info, and a no also stores the declined version code so later checks skip
 * it.
 */
package tv.vhx.notifications.update

import android.app.Activity
import android.content.Context
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import tv.vhx.R
import tv.vhx.notifications.NotificationSession
import tv.vhx.notifications.NotificationViewHolder

/**
 * Offers, in the Browse notification row, the newer app version Play reports; accepting starts
 * Play's update flow. Declined once, the offer is not made again for the same version.
 */
object UpdateAppVersionManager {

    private const val PREFERENCES_NAME = "app_update"
    private const val KEY_DECLINED_VERSION = "declined_version"

    /**
     * Null until a check finds a qualifying update, and set back to null when a session ends. Each
     * later successful check replaces it, with null when nothing qualifies.
     */
    private var availableUpdate: AppUpdateInfo? = null

    val shouldStartSession: Boolean
        get() = availableUpdate != null

    /** Asks Play for an update; [shouldStartSession] turns true once one is offered. */
    fun checkForUpdate(context: Context) {
        // The success listener captures only the application context, not the caller's.
        val appContext = context.applicationContext
        AppUpdateManagerFactory.create(appContext).appUpdateInfo.addOnSuccessListener { info ->
            val declinedVersion = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(KEY_DECLINED_VERSION, -1)
            // The declined version defaults to -1 when nothing is stored. An update is kept only
            // if Play reports it available, allows the flexible type, and its version code differs
            // from the declined one. For example, with 42 declined, an offer of 42 gives null and
            // an offer of 43 is kept.
            availableUpdate = info.takeIf {
                it.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                    it.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) &&
                    it.availableVersionCode() != declinedVersion
            }
        }
    }

    fun startSession(viewHolder: NotificationViewHolder, onFinished: () -> Unit): NotificationSession {
        val context = viewHolder.itemView.context
        // Read once here because session.finish() runs first in each button and clears
        // availableUpdate. Reading the field inside the buttons would find null.
        val info = availableUpdate
        // Clearing the held info on finish makes shouldStartSession false. The row is then not
        // offered again in this process until another check finds an update.
        val session = NotificationSession {
            availableUpdate = null
            onFinished()
        }
        viewHolder.bind(
            title = context.getString(R.string.app_update_prompt_title),
            message = context.getString(R.string.app_update_prompt_message),
            positiveText = context.getString(R.string.app_update_prompt_positive_button),
            negativeText = context.getString(R.string.app_update_prompt_negative_button),
            onPositive = {
                session.finish()
                val activity = context as? Activity
                if (info != null && activity != null) {
                    // Starts Play's flexible flow with the captured info. Nothing happens when the
                    // row's context is not an Activity.
                    AppUpdateManagerFactory.create(activity)
                        .startUpdateFlow(info, activity, AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE))
                }
            },
            onNegative = {
                session.finish()
                info?.let {
                    // Storing the declined code makes checkForUpdate skip exactly this version; an
                    // offer with a different version code is shown again.
                    context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                        .putInt(KEY_DECLINED_VERSION, it.availableVersionCode()).apply()
                }
            }
        )
        return session
    }
}
