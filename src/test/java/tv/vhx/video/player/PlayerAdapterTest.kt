/*
 * Starts a free video through the player adapter and playback glue with no screen, and checks it
 * begins at the stored play state with its text track. The play state is written to the server
 * first, then read back as PlaybackInfo's initial time along with the video's text tracks. The
 * glue gets a fixed media info provider with no trailer and no previous or next media. Once the
 * global player reaches STATE_READY, the adapter and the state flow must both report playing,
 * position 2 and a 3-second duration.
 */
package tv.vhx.video.player

import android.os.Looper.getMainLooper
import com.google.android.exoplayer2.Player
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.ott.api.OttClient
import com.valrebex.player.ott.models.video.OttStreamProvider
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.VHXApplication
import tv.vhx.api.StandInApi
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ContextParent

@RunWith(RobolectricTestRunner::class)
class PlayerAdapterTest {

    @get:Rule
    val api = StandInApi()

    private fun <T> Single<T>.io(): T = subscribeOn(Schedulers.io()).blockingGet()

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
    fun aFreeVideoStartsAtItsStoredPlayStateWithItsTextTracks() {
        val videoApi = BrandInteractor.siteApiClient.video(1)
        // Stores position 2, so playState() below returns it as the initial time.
        videoApi.updatePlayState(2, 3).subscribeOn(Schedulers.io()).blockingAwait()
        val video = OttClient.getInstance().getOttVideo(1).io()
        val playbackInfo = PlaybackInfo.Builder(OttStreamProvider(1))
            .setVideoId(1)
            .setSubtitles(videoApi.apiTextTracks().io())
            .setInitialTime(videoApi.playState().io().timecode)
            .build()
        // The state the glue writes into, read at the end for the playback state and duration.
        val state = MutableStateFlow(PlayerView.State())
        val playerAdapter = PlayerAdapter(VHXApplication.getPlayer()) {}
        val glue = PlaybackControlGlue(playerAdapter, state, object : PlaybackControlGlue.MediaInfoProvider {
            override fun isTrailer() = false
            override fun hasPreviousMedia() = false
            override fun hasNextMedia() = false
            override fun nextMediaId(): Long? = null
            override fun contextParent(): ContextParent? = null
        }) {}

        // Playback info, with its initial time and subtitles, is handed over before startPlayback.
        glue.notifyPlaybackInfoLoaded(playbackInfo, startTimer = true)
        glue.startPlayback(video)
        awaitValue { VHXApplication.player.exoPlayer?.takeIf { it.playbackState == Player.STATE_READY } }

        assertTrue(playerAdapter.isPlaying)
        assertEquals(2L, playerAdapter.currentPosition)
        // The 3-second sample's manifest came from the stand-in.
        assertEquals(3L, playerAdapter.duration.seconds)
        assertEquals(listOf("en"), playerAdapter.textTracks.map { it.languageCode })
        // Text track URLs point at the local server's base URL.
        assertTrue(playerAdapter.textTracks.single().url!!.startsWith(VHXApplication.preferences.baseUrl))
        assertEquals(PlayerView.PlaybackState.PLAYING, state.value.playbackState)
        assertEquals(3L, state.value.videoDuration.seconds)
    }
}
