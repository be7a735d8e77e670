/*
 * Keeps one shared "download completed" notification. Each completed download has its title
 * fetched, put at the front of a running list and shown under the fixed notificationId, replacing
 * the previous notification. Tapping it opens the home screen for the latest video. Swiping it
 * away sends a dismiss action to OfflineVideoDownloadService. onCompletedNotificationDismissed
 * empties the title list.
 */
package tv.vhx.util.download.listener

import android.app.Notification
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.ui.DownloadNotificationHelper
import com.google.android.exoplayer2.util.NotificationUtil
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.rx2.await
import tv.vhx.home.HomeActivity
import tv.vhx.tablet.HomeTabletActivity
import tv.vhx.util.Device
import tv.vhx.util.download.OfflineVideoDownloadService
import tv.vhx.util.download.getOfflineContentApi
import tv.vhx.util.download.orImmutableFlag

class TerminalStateNotificationListener(
    context: Context,
    private val notificationHelper: DownloadNotificationHelper,
    private val notificationId: Int
) : DownloadManager.Listener {

    /**
     * Titles of completed downloads, newest first. Shared between onDownloadChanged and
     * onCompletedNotificationDismissed.
     */
    private val videoTitles = CopyOnWriteArrayList<String>()
    /**
     * The application context is kept so the listener holds no activity or service.
     */
    private val context: Context = context.applicationContext

    private fun getPendingIntent(itemId: Long?): PendingIntent {
        // Tablets open HomeTabletActivity and every other device type opens HomeActivity.
        val activityClass = when (Device.type) {
            Device.Type.TABLET -> HomeTabletActivity::class.java
            else -> HomeActivity::class.java
        }

        val intent = Intent(context, activityClass)
        // A null id opens the home screen with no video to launch.
        if (itemId != null) {
            intent.putExtra(HomeActivity.LAUNCH_VIDEO_EXTRA, itemId)
        }
        intent.setPackage(context.packageName)

        val flag = orImmutableFlag(FLAG_UPDATE_CURRENT)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each call
        // overwrites the item id with the newest one.
        return PendingIntent.getActivity(context, 0, intent, flag)
    }

    override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {

        // Only completed downloads update the notification; every other state change is ignored.
        if (download.state != Download.STATE_COMPLETED) {
            return
        }

        // Blocks the calling thread until the title lookup ends. A failed lookup gives an empty
        // string, which is still added.
        val videoTitle = runBlocking(Dispatchers.IO) {
            runCatching {
                getOfflineContentApi().get(download.request.id.toLong()).await().title
            }.getOrNull().orEmpty()
        }

        // Inserting at index 0 lists the newest title first; completing A and then B shows "B, A".
        videoTitles.add(0, videoTitle)
        val completedNotification = notificationHelper.buildDownloadCompletedNotification(
            context,
            android.R.drawable.stat_sys_download_done,
            getPendingIntent(download.request.id.toLong()),
            videoTitles.joinToString()
        )

        val intent = Intent(context, OfflineVideoDownloadService::class.java)
        // Swiping the notification away sends this action to the download service.
        intent.action = "dismiss_completed_notification"
        intent.setPackage(context.packageName)

        val flag = orImmutableFlag(FLAG_UPDATE_CURRENT)
        val serviceDismissIntent = PendingIntent.getService(context, 0, intent, flag)

        // Copies the helper's notification and adds the delete intent and auto-cancel, so a tap
        // also removes it.
        val notification = NotificationCompat.Builder(context, completedNotification)
            .setDeleteIntent(serviceDismissIntent)
            .setAutoCancel(true)
            .build()

        // The same id replaces the earlier completed notification instead of stacking a new one.
        NotificationUtil.setNotification(context, notificationId, notification)
    }

    /**
     * Empties the titles so the next completion starts a fresh list.
     */
    fun onCompletedNotificationDismissed() {
        videoTitles.clear()
    }
}
