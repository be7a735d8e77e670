package tv.vhx.video

import android.os.Looper.getMainLooper
import com.google.android.exoplayer2.Player
import com.valrebex.player.offline.DownloadUtil
import io.reactivex.schedulers.Schedulers
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.TestActivity
import tv.vhx.VHXApplication
import tv.vhx.api.StandInApi
import tv.vhx.interactors.brand.BrandInteractor

@RunWith(RobolectricTestRunner::class)
class VideoDetailsFragmentTest {

    @get:Rule
    val api = StandInApi()

    @After
    fun tearDown() {
        VHXApplication.player.removeVideoPlayer()
        DownloadUtil.release()
    }

    /**
     * Runs the main looper, moving the clock on by 20 ms each time (the player's thread waits for
     * it), until [value] gives something, for at most 20 seconds.
     */
    private fun <T> awaitValue(value: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20))
            value()?.let { return it }
            assertTrue("timed out: ${VHXApplication.player.exoPlayer?.playbackState} ${VHXApplication.player.exoPlayer?.playerError}", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    @Test
    fun aFreeVideoOpensAndPlaysFromItsResumePosition() {
        BrandInteractor.siteApiClient.video(1).updatePlayState(2, 3).subscribeOn(Schedulers.io()).blockingAwait()
        VHXApplication.preferences.autoplay = true
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()

        val fragment = VideoDetailsFragment.newInstance(1L, null)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        awaitValue { VHXApplication.player.exoPlayer?.takeIf { it.playbackState == Player.STATE_READY } }

        val playerAdapter = fragment.model.playbackControlGlue.playerAdapter
        assertEquals("Northern Lights: Arrival", fragment.model.videoContext.value?.item?.title)
        assertTrue(playerAdapter.isPlaying)
        assertEquals(2L, playerAdapter.currentPosition)
    }
}
