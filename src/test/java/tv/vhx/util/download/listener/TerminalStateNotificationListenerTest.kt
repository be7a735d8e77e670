/*
 * Checks that the listener for finished downloads folds several completions into one notification.
 * Two queued offline videos are saved, then completed downloads for ids 1 and 7 are reported to
 * the listener directly. The single posted notification's big text must list both titles, the
 * later one first, separated by a comma.
 */
package tv.vhx.util.download.listener

import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadRequest
import com.valrebex.player.offline.DownloadUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.util.download.offlineContentApi

@RunWith(RobolectricTestRunner::class)
class TerminalStateNotificationListenerTest {

    private val application = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        // getInstance below creates the shared downloader; releasing it lets later tests start
        // fresh.
        DownloadUtil.release()
        runBlocking(Dispatchers.IO) { offlineContentApi.deleteAll() }
    }

    /**
     * A completed download built by hand, whose request id is the video id as text. After the
     * state come start time, update time, content length 100, stop reason and failure reason.
     */
    private fun completed(id: Long) =
        Download(DownloadRequest.Builder("$id", Uri.parse("http://127.0.0.1/$id.mpd")).build(), Download.STATE_COMPLETED, 0, 0, 100, 0, 0)

    @Test
    fun twoFinishedDownloadsShareOneNotification() {
        runBlocking(Dispatchers.IO) {
            offlineContentApi.save(OfflineVideo(1, "Arrival", null, "", DownloadStatus.QUEUED, 0))
            offlineContentApi.save(OfflineVideo(7, "Behind the Scenes", null, "", DownloadStatus.QUEUED, 1))
        }
        val downloadUtil = DownloadUtil.getInstance()
        val listener = TerminalStateNotificationListener(application, downloadUtil.downloadNotificationHelper, 2)

        // The null is the final exception, so the download is reported as finished without
        // failure.
        listener.onDownloadChanged(downloadUtil.downloadManager, completed(1), null)
        listener.onDownloadChanged(downloadUtil.downloadManager, completed(7), null)

        val notification = shadowOf(application.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Behind the Scenes, Arrival", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString())
    }
}
