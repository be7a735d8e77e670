/*
 * Builds the ongoing notification shown while downloads run. getForegroundNotification picks a
 * message: a low-storage warning, or the title of the first downloading item. It chooses an icon
 * from the overall state and gets a progress notification from DownloadUtil's helper. It then adds
 * pause and cancel buttons for that item. Each button is a broadcast to
 * DownloadNotificationClickReceiver that carries a companion action string and the download's
 * request id.
 */
package tv.vhx.util.download.provider

import android.app.Notification
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.scheduler.Requirements
import com.valrebex.player.offline.DownloadUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.rx2.await
import tv.vhx.R
import tv.vhx.extension.guaranteeDownloadUtilWasInitialized
import tv.vhx.home.HomeActivity
import tv.vhx.util.download.DownloadNotificationClickReceiver
import tv.vhx.util.download.getOfflineContentApi
import tv.vhx.util.download.orImmutableFlag

class ForegroundNotificationProvider {

    /**
     * Builds the pause or resume button for the given download.
     */
    private fun getStopDownloadAction(
        context: Context,
        download: Download
    ): NotificationCompat.Action {

        // A stopped download gets the resume action and any other state gets the pause action.
        val (action: String, resId: Int) = when (download.state) {
            Download.STATE_STOPPED -> {
                ACTION_RESUME_DOWNLOAD to R.string.library_offline_notification_download_action_resume_button
            }
            else -> {
                ACTION_STOP_DOWNLOAD to R.string.library_offline_notification_download_action_pause_button
            }
        }

        val intent = Intent(context, DownloadNotificationClickReceiver::class.java)
        intent.action = action
        intent.setPackage(context.packageName)
        intent.putExtra(EXTRA_DOWNLOAD_ITEM_ID, download.request.id)

        // The stop, resume and remove intents differ by action, so each keeps its own
        // PendingIntent. Reusing an action reuses the same PendingIntent, and FLAG_UPDATE_CURRENT
        // refreshes its item id.
        val flag = orImmutableFlag(FLAG_UPDATE_CURRENT)
        val pendingIntent =
            PendingIntent.getBroadcast(context, 0, intent, flag)

        return NotificationCompat.Action.Builder(
            0,
            context.getString(resId),
            pendingIntent
        ).build()
    }

    /**
     * Builds the cancel button, which broadcasts ACTION_REMOVE_DOWNLOAD with the request id.
     */
    private fun getRemoveDownloadAction(
        context: Context,
        download: Download,
    ): NotificationCompat.Action {

        val intent = Intent(context, DownloadNotificationClickReceiver::class.java)
        intent.action = ACTION_REMOVE_DOWNLOAD
        intent.setPackage(context.packageName)
        intent.putExtra(EXTRA_DOWNLOAD_ITEM_ID, download.request.id)

        val flag = orImmutableFlag(FLAG_UPDATE_CURRENT)
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flag)
        val cancelLabel = context.getString(R.string.general_cancel_button)

        return NotificationCompat.Action.Builder(
            0,
            cancelLabel,
            pendingIntent
        ).build()
    }

    fun getForegroundNotification(
        context: Context,
        downloads: MutableList<Download>,
        notMetRequirements: Int
    ): Notification {


        // notMetRequirements is a Requirements bit mask. If it contains DEVICE_STORAGE_NOT_LOW,
        // the AND is non-zero and the low-space message takes precedence over any title.
        val noSpace = notMetRequirements and Requirements.DEVICE_STORAGE_NOT_LOW != 0

        // Only the first item in the DOWNLOADING state drives the title and the buttons. The rest
        // appear only in the progress content.
        val foregroundDownload = downloads.firstOrNull { it.state == Download.STATE_DOWNLOADING }
        val message = if (noSpace) {
            context.getString(R.string.library_offline_download_no_space_message_error)
        } else if (foregroundDownload != null) {
            // Blocks the caller until the title lookup returns. A failed lookup leaves the message
            // null.
            runBlocking(Dispatchers.IO) {
                runCatching {
                    getOfflineContentApi().get(foregroundDownload.request.id.toLong()).await()
                }.getOrNull()?.title
            }
        } else {
            null
        }

        // Tapping always opens HomeActivity here; the tablet check used by the completed
        // notification is not applied.
        val intent = Intent(context, HomeActivity::class.java)
        intent.setPackage(context.packageName)

        val flag = orImmutableFlag(FLAG_UPDATE_CURRENT)
        val contentIntent =
            PendingIntent.getActivity(context, 0, intent, flag)

        // Uses the warning icon for low storage, the downloading icon while any item is neither
        // terminal nor stopped, and the done icon otherwise. For example, one queued item and one
        // stopped item give the downloading icon.
        val icon = when {
            noSpace -> {
                android.R.drawable.stat_sys_warning
            }
            downloads.any { !it.isTerminalState && it.state != Download.STATE_STOPPED } -> {
                android.R.drawable.stat_sys_download
            }
            else -> {
                android.R.drawable.stat_sys_download_done
            }
        }

        // DownloadUtil is initialized first so that its notification helper below can be read.
        guaranteeDownloadUtilWasInitialized(context)

        val notification = DownloadUtil.getInstance().downloadNotificationHelper
            .buildProgressNotification(
                context,
                icon,
                contentIntent,
                message,
                downloads,
                notMetRequirements
            )

        // Rebuilds from the helper's notification to add the launcher icon and the buttons.
        val builder = NotificationCompat.Builder(context, notification)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))

        // The buttons appear only while an item is downloading and storage is not low.
        if (foregroundDownload != null && !noSpace) {
            builder.addAction(getStopDownloadAction(context, foregroundDownload))
            builder.addAction(getRemoveDownloadAction(context, foregroundDownload))
        }

        return builder.build()
    }

    companion object {
        /**
         * Intent actions and the extra key set on the button broadcasts.
         */
        const val ACTION_STOP_DOWNLOAD =
            "ForegroundNotificationProvider.STOP_DOWNLOAD"
        const val ACTION_RESUME_DOWNLOAD =
            "ForegroundNotificationProvider.RESUME_DOWNLOAD"
        const val ACTION_REMOVE_DOWNLOAD =
            "ForegroundNotificationProvider.REMOVE_DOWNLOAD"
        const val EXTRA_DOWNLOAD_ITEM_ID =
            "ForegroundNotificationProvider.EXTRA_DOWNLOAD_ITEM_ID"
    }
}
