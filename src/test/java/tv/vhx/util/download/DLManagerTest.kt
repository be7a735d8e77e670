/*
 * Exercises the download manager against a local API server started from the stub data. A free
 * video is fetched through the download service along with its text track, a locked video for a
 * signed-out user only shows a toast, and a migration reconciles stored offline videos with the
 * downloader's index. Each test builds state in the shared offline-content store and the download
 * index. tearDown releases the downloader, clears the service's helpers, empties the store and
 * stops the server, so the next test starts empty.
 */
package tv.vhx.util.download

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper.getMainLooper
import apiserver.ApiServer
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.offline.DefaultDownloadIndex
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.DownloadService
import com.valrebex.player.offline.DownloadUtil
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.nio.file.Paths
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.DownloadStatusConstants
import tv.vhx.api.models.video.OfflineVideo

@RunWith(RobolectricTestRunner::class)
class DLManagerTest {

    private val application = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the server take a free port when the test instance is built. The app's base URL
     * is pointed at that port so API calls reach it, and toasts are allowed so the locked-video
     * test can read its message.
     */
    private val server = ApiServer.start(0, Paths.get("../stubs/api-server/data.json")).also {
        VHXApplication.preferences.baseUrl = "http://127.0.0.1:${it.port()}"
        DLManager.isToastAllowed = true
    }

    @After
    fun tearDown() {
        // The download utility is a shared instance; releasing it and clearing the service's
        // manager helpers lets the next test build fresh ones.
        DownloadUtil.release()
        DownloadService.clearDownloadManagerHelpers()
        // Blocks on the IO dispatcher until the offline store is emptied.
        runBlocking(Dispatchers.IO) { offlineContentApi.deleteAll() }
        server.stop()
    }

    /** Runs the main looper until [value] gives something, for at most 20 seconds. */
    private fun <T> awaitValue(value: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            // Idling delivers what was posted to the main thread; the sleep between rounds gives
            // background download and database threads time to move on.
            shadowOf(getMainLooper()).idle()
            value()?.let { return it }
            // Checked after the value is read, so a value that turns up just before the deadline
            // still wins; past it the assertion fails with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    /**
     * Subscribes on the IO scheduler and blocks for the result, keeping database reads off the
     * main looper that the test drives.
     */
    private fun <T> Single<T>.io(): T = subscribeOn(Schedulers.io()).blockingGet()

    @Test
    fun aFreeVideoIsDownloadedWithItsTextTracks() {
        // The downloader waits for a validated network; Robolectric's is only connected.
        val connectivityManager = application.getSystemService(ConnectivityManager::class.java)!!
        val validated = ShadowNetworkCapabilities.newInstance()
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, validated)

        DLManager.download(1)
        // Robolectric only records the service start that DLManager.download asks for; the test
        // takes that intent and runs the service itself.
        val serviceIntent = awaitValue { shadowOf(application).nextStartedService }
        // startCommand with no flags and start id 1.
        Robolectric.buildService(OfflineVideoDownloadService::class.java, serviceIntent).create().startCommand(0, 1)

        val download = awaitValue { DLManager.getVideoDownload(1)?.takeIf { it.state == Download.STATE_COMPLETED } }
        assertTrue(download.request.uri.toString().endsWith("/media/sample/manifest.mpd"))
        // The expected byte count is the sum of the .m4s segment files in the stub media folder,
        // which must match what the download reports.
        val segmentBytes = File("../stubs/api-server/media/sample").listFiles { file -> file.extension == "m4s" }!!.sumOf { it.length() }
        assertEquals(segmentBytes, download.bytesDownloaded)
        assertTrue(DLManager.downloadUtil.downloadCache.cacheSpace >= segmentBytes)
        // The offline record completes separately from the download itself, so the test waits for
        // it too.
        awaitValue { offlineContentApi.get(1).io().takeIf { it.isCompleted } }
        assertEquals("Northern Lights: Arrival" to "Northern Lights", offlineContentApi.get(1).io().let { it.title to it.parentName })
        // single() fails unless exactly one text track was stored for video 1.
        val track = offlineContentApi.getApiTextTracks(1).io().single()
        assertEquals(601L, track.id)
        assertEquals(DownloadStatusConstants.CODE_COMPLETED, track.downloadStatus)
        assertTrue(DLManager.getTextTrackFile(601).readText().startsWith("WEBVTT"))
    }

    @Test
    fun aLockedVideoSignedOutAsksToRenewOrSignInAndStoresNothing() {
        // With no one signed in, the manager shows the renew-or-sign-in toast for video 6 instead
        // of starting a download.
        DLManager.download(6)

        awaitValue { ShadowToast.getLatestToast() }
        assertEquals(application.getString(R.string.general_renew_message_text_sign_in_only), ShadowToast.getTextOfLatestToast())
        // Nothing was stored or started: no offline video, no text tracks and no service start
        // request.
        assertEquals(0, offlineContentApi.countOfflineVideos().io())
        assertTrue(offlineContentApi.getApiTextTracks(6).io().isEmpty())
        assertNull(shadowOf(application).nextStartedService)
    }

    @Test
    fun migrationStopsUnfinishedDownloadsTheDownloaderDoesNotKnow() {
        // A file for video 3, referenced by its legacyPath below, which migration must delete.
        val legacyFile = File(application.filesDir, "legacy-3.mp4").apply { writeText("legacy") }
        // Three stored videos: 3 in progress but unknown to the download index, 4 queued and known
        // to it, and 5 already completed.
        listOf(
            OfflineVideo(3, "Unknown", null, "", DownloadStatus.IN_PROGRESS, 0, legacyPath = "file://${legacyFile.path}"),
            OfflineVideo(4, "Known", null, "", DownloadStatus.QUEUED, 1),
            OfflineVideo(5, "Completed", null, "", DownloadStatus.COMPLETED, 2)
        ).forEach { runBlocking(Dispatchers.IO) { offlineContentApi.save(it) } }
        val known = DownloadRequest.Builder("4", Uri.parse("http://127.0.0.1/4.mpd")).build()
        // Registers a queued download with id "4" in the downloader's index database. The numbers
        // after the state are start time, update time, content length, stop reason and failure
        // reason.
        DefaultDownloadIndex(StandaloneDatabaseProvider(application)).putDownload(Download(known, Download.STATE_QUEUED, 0, 0, 0, 0, 0))

        runBlocking(Dispatchers.IO) { newDownloaderMigration() }

        val statuses = offlineContentApi.getAllVideos().io().associate { it.id to it.downloadStatus }
        // Only the unknown unfinished video changes, to STOPPED; the known queued one and the
        // completed one keep their statuses.
        assertEquals(mapOf(3L to DownloadStatus.STOPPED, 4L to DownloadStatus.QUEUED, 5L to DownloadStatus.COMPLETED), statuses)
        assertFalse(legacyFile.exists())
    }
}
