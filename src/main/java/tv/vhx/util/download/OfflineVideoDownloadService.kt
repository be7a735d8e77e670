/*
 * Runs the downloads as an ExoPlayer DownloadService. The download manager is shared through
 * DownloadUtil and gets three listeners: one for finished-download notifications, one for failures
 * and one for the offline-video database rows. The ongoing notification is built by
 * ForegroundNotificationProvider, and a PlatformScheduler restarts the work once its requirements
 * are met. The terminal-state listener is kept in the companion, so a dismissal intent can reach
 * it.
 */
package tv.vhx.util.download

import android.app.Notification
import android.content.Intent
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.scheduler.PlatformScheduler
import com.google.android.exoplayer2.scheduler.Scheduler
import com.valrebex.player.offline.DownloadUtil
import tv.vhx.R
import tv.vhx.extension.guaranteeDownloadUtilWasInitialized
import tv.vhx.util.download.listener.DownloadFailureListener
import tv.vhx.util.download.listener.TerminalStateNotificationListener
import tv.vhx.util.download.provider.ForegroundNotificationProvider

/**
 * Runs the downloads in the foreground with a progress notification, and tells of the finished
 * ones in one notification.
 */
class OfflineVideoDownloadService : DownloadService(
    FOREGROUND_NOTIFICATION_ID,
    DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
    DownloadUtil.DOWNLOAD_NOTIFICATION_CHANNEL_ID,
    R.string.library_offline_download_channel_name,
    0
) {

    private val foregroundNotificationProvider = ForegroundNotificationProvider()

    /**
     * Called once per process: the download manager and its listeners outlive the service.
     */
    override fun getDownloadManager(): DownloadManager {
        // DownloadUtil must be initialised before its download manager is read below.
        guaranteeDownloadUtilWasInitialized(this)
        val downloadUtil = DLManager.downloadUtil
        val listener = TerminalStateNotificationListener(this, downloadUtil.downloadNotificationHelper, COMPLETED_NOTIFICATION_ID)
        // Stored in the companion, so it outlives this service instance and a later instance's
        // onStartCommand can still reach it.
        terminalStateNotificationListener = listener
        return downloadUtil.downloadManager.apply {
            addListener(listener)
            addListener(DownloadFailureListener())
            addListener(DLManager.offlineVideoStatusListener)
        }
    }

    override fun getScheduler(): Scheduler = PlatformScheduler(this, JOB_ID)

    override fun getForegroundNotification(downloads: MutableList<Download>, notMetRequirements: Int): Notification =
        foregroundNotificationProvider.getForegroundNotification(this, downloads, notMetRequirements)

    /**
     * The dismiss action is handled here and still passed on to DownloadService, which handles its
     * own actions.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_DISMISS_COMPLETED_NOTIFICATION) {
            terminalStateNotificationListener?.onCompletedNotificationDismissed()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    private companion object {
        /**
         * The foreground and completed notifications need different ids, so neither replaces the
         * other.
         */
        const val FOREGROUND_NOTIFICATION_ID = 1
        const val COMPLETED_NOTIFICATION_ID = 2
        const val JOB_ID = 1
        const val ACTION_DISMISS_COMPLETED_NOTIFICATION = "dismiss_completed_notification"

        /**
         * This stays null until getDownloadManager has run in this process, and until then a
         * dismissal is ignored.
         */
        var terminalStateNotificationListener: TerminalStateNotificationListener? = null
    }
}
