package tv.vhx.tv.player

import android.view.KeyEvent
import androidx.leanback.widget.Action
import androidx.leanback.widget.PlaybackControlsRow.ClosedCaptioningAction
import androidx.leanback.widget.PlaybackControlsRow.MultiAction
import com.google.android.exoplayer2.C
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.vhx.VHXApplication
import tv.vhx.api.StandInApi
import tv.vhx.navigation.NavigationTarget
import tv.vhx.testing.awaitUntil
import tv.vhx.testing.awaitValue
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.openTvHome
import tv.vhx.tv.press
import tv.vhx.video.playback.preferences.PlaybackSpeed

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvPlaybackFragmentTest {

    @get:Rule
    val api = StandInApi()

    /** The glue of the TV player opened on video [videoId], once it can seek. */
    private fun play(videoId: Long, activity: TvHomeActivity = openTvHome()): TvPlaybackControlGlue {
        // The sample lasts three seconds: looped, it stays in the player however slow the machine is
        VHXApplication.preferences.loopVideos = true
        activity.navigateTo(NavigationTarget.Video(videoId, emptyList()))
        // The glue is used only once the fragment has its view.
        val player = awaitValue { activity.supportFragmentManager.fragments.filterIsInstance<TvPlaybackFragment>().firstOrNull()?.takeIf { it.view != null } }
        // fastForward needs seeking to be enabled, not just a prepared player.
        awaitUntil { player.glue.isPrepared && player.glue.isSeekEnabled }
        return player.glue
    }

    private fun TvPlaybackControlGlue.secondaryActions() = controlsRow.secondaryActionsAdapter.let { actions -> (0 until actions.size()).map { actions.get(it) as Action } }

    @Test
    fun forwardStepsOnAndTheSpeedActionChangesTheSpeed() {
        val glue = play(1)
        val exoPlayer = VHXApplication.player.exoPlayer!!

        // single() fails unless exactly one multi-state action other than captions is present: the
        // speed action.
        glue.onActionClicked(glue.secondaryActions().single { it is MultiAction && it !is ClosedCaptioningAction })
        // One click moves the speed from its start to one and a quarter.
        assertEquals(PlaybackSpeed.ONE_AND_A_QUARTER.value, exoPlayer.playbackParameters.speed)

        // The 10-second step is longer than the 3-second sample: it stops at its end (to the ms the player seeks to)
        assertTrue(glue.currentPosition < glue.duration - 1)
        glue.fastForward()
        // The tolerance is 1 ms.
        assertEquals(glue.duration.toDouble(), glue.currentPosition.toDouble(), 1.0)
    }

    @Test
    fun captionsTurnOnFromTheVideosTextTrack() {
        val glue = play(1)
        val exoPlayer = VHXApplication.player.exoPlayer!!
        // Captions start off.
        assertFalse(exoPlayer.currentTracks.isTypeSelected(C.TRACK_TYPE_TEXT))

        // The captions action may appear only after the tracks are known, so wait for it.
        glue.onActionClicked(awaitValue { glue.secondaryActions().firstOrNull { it is ClosedCaptioningAction } })
        // The choice is stored as the text track id.
        assertEquals("en", VHXApplication.preferences.textTrackId)
        // The player applies the text track later, so wait for it.
        awaitUntil { exoPlayer.currentTracks.isTypeSelected(C.TRACK_TYPE_TEXT) }
    }

    @Test
    fun backLeavesThePlayer() {
        val activity = openTvHome()
        val glue = play(1, activity)
        // The first back hides the controls, while they show
        if (glue.host.isControlsOverlayVisible) activity.press(KeyEvent.KEYCODE_BACK)
        // This back closes the player.
        activity.press(KeyEvent.KEYCODE_BACK)
        // The glue lets its host go as the player closes
        awaitUntil { glue.host == null }
    }
}
