/*
 * Turns a download notification button's broadcast into a command to OfflineVideoDownloadService:
 * the intent's action picks pause, resume or remove, and its extra names the download.
 */
package tv.vhx.util.download

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadService
import tv.vhx.util.download.provider.ForegroundNotificationProvider

/**
 * Carries out the pause, resume and cancel actions of the download notification.
 */
class DownloadNotificationClickReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast with no download id is dropped, and an unknown action does nothing.
        val id = intent.getStringExtra(ForegroundNotificationProvider.EXTRA_DOWNLOAD_ITEM_ID) ?: return
        val service = OfflineVideoDownloadService::class.java
        when (intent.action) {
            ForegroundNotificationProvider.ACTION_STOP_DOWNLOAD ->
                DownloadService.sendSetStopReason(context, service, id, STOP_REASON_PAUSED, false)
            ForegroundNotificationProvider.ACTION_RESUME_DOWNLOAD ->
                DownloadService.sendSetStopReason(context, service, id, Download.STOP_REASON_NONE, false)
            ForegroundNotificationProvider.ACTION_REMOVE_DOWNLOAD ->
                DownloadService.sendRemoveDownload(context, service, id, false)
        }
    }

    private companion object {
        /**
         * Any non-zero stop reason keeps a download stopped; resuming sets
         * Download.STOP_REASON_NONE, which is zero.
         */
        const val STOP_REASON_PAUSED = 1
    }
}
