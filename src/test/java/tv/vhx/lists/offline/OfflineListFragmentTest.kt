/*
 * Runs real downloads through DLManager and OfflineVideoDownloadService under shadowed network
 * capabilities, then checks that OfflineListFragment lists a completed download and a queued one.
 * download sets the capabilities first, asks DLManager to download, takes the service intent that
 * call started, and builds and starts that service through Robolectric. tearDown releases the
 * downloader, clears the service's helpers and deletes all offline content, so the next test
 * starts with none.
 */
package tv.vhx.lists.offline

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadService
import com.valrebex.player.offline.DownloadUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.StandInApi
import tv.vhx.testing.awaitUntil
import tv.vhx.testing.awaitValue
import tv.vhx.testing.showInTestActivity
import tv.vhx.testing.withText
import tv.vhx.util.download.DLManager
import tv.vhx.util.download.OfflineVideoDownloadService
import tv.vhx.util.download.offlineContentApi

@RunWith(RobolectricTestRunner::class)
class OfflineListFragmentTest {

    @get:Rule
    val api = StandInApi()

    private val application = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        // All three steps run after every test. The content deletion blocks on the IO dispatcher,
        // so it finishes before the next test begins.
        DownloadUtil.release()
        DownloadService.clearDownloadManagerHelpers()
        runBlocking(Dispatchers.IO) { offlineContentApi.deleteAll() }
    }

    /** Downloads video [id] through the downloader's service, with a validated network or none. */
    private fun download(id: Long, validatedNetwork: Boolean) {
        val connectivityManager = application.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // Without NET_CAPABILITY_VALIDATED the active network reports as unvalidated, which the
        // test expects to keep a download queued.
        if (validatedNetwork) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
        DLManager.download(id)
        // DLManager.download is expected to start the download service. Its intent is taken from
        // the shadow application's started services and passed to a service Robolectric builds,
        // with flags 0 and start id 1.
        val serviceIntent = awaitValue { shadowOf(application).nextStartedService }
        Robolectric.buildService(OfflineVideoDownloadService::class.java, serviceIntent).create().startCommand(0, 1)
    }

    @Test
    fun theOfflineListShowsAFinishedDownloadAndAQueuedOne() {
        download(1, validatedNetwork = true)
        awaitUntil { DLManager.getVideoDownload(1)?.state == Download.STATE_COMPLETED }
        // A fresh downloader that finds no validated network keeps the next download queued
        DownloadUtil.release()
        DownloadService.clearDownloadManagerHelpers()
        download(7, validatedNetwork = false)
        awaitUntil { DLManager.getVideoDownload(7)?.state == Download.STATE_QUEUED }

        val fragment = showInTestActivity(OfflineListFragment())
        val screen = fragment.requireView()
        // The expected size text is formatted from the completed download's byte count with the
        // same formatter, so the check follows the device's units and locale.
        val size = android.text.format.Formatter.formatShortFileSize(fragment.requireContext(), DLManager.getVideoDownload(1)!!.bytesDownloaded)
        awaitUntil {
            screen.withText("Northern Lights: Arrival") != null && screen.withText(size) != null &&
                screen.withText("Behind the Scenes") != null &&
                screen.withText(VHXApplication.getString(R.string.library_offline_waiting_wifi_button)) != null
        }
        // Its view model refreshes the list every second while the screen is shown: the screen goes,
        // so that refresh does not run on (and start downloaders) in the tests after this one
        fragment.parentFragmentManager.beginTransaction().remove(fragment).commitNow()
    }
}
