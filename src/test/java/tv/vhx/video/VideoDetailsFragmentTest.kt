package tv.vhx.video

import android.os.Looper.getMainLooper
import android.view.View
import android.widget.EditText
import androidx.core.view.descendants
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.Player
import io.reactivex.schedulers.Schedulers
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.R
import tv.vhx.TestActivity
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.StandInApi
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.comment.CommentsPagingAdapter
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationTarget
import tv.vhx.testing.showInTestActivity
import tv.vhx.ui.item.ContextParent
import tv.vhx.testing.withText

@RunWith(RobolectricTestRunner::class)
class VideoDetailsFragmentTest {

    @get:Rule
    val api = StandInApi()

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
        // Stored on this device only; the service has Alice at 1310 s
        BrandInteractor.siteApiClient.video(1).updatePlayState(2, 3).subscribeOn(Schedulers.io()).blockingAwait()
        api.signIn("alice@mail.example", "alice-pass-1")
        VHXApplication.preferences.autoplay = true
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup()

        val fragment = VideoDetailsFragment.newInstance(1L, null)
        activity.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        awaitValue { VHXApplication.player.exoPlayer?.takeIf { it.playbackState == Player.STATE_READY } }

        val playerAdapter = fragment.model.playbackControlGlue.playerAdapter
        assertEquals("Northern Lights: Arrival", fragment.model.videoContext.value?.item?.title)
        assertTrue(playerAdapter.isPlaying)
        assertEquals(2L, playerAdapter.currentPosition)

        // Leaving the screen saves the play state, and it reaches the service
        activity.pause()
        awaitValue { RestClient.getApiServices().playStates("1001", "1").blockingGet().singleOrNull()?.takeIf { it.timecode < 1310 } }
    }

    @Test
    fun aLiveEventFromTheFeaturedRowListsItsVideos() {
        VHXApplication.preferences.autoplay = false
        val featured = ContextParent.Collection.Category(101, 4, null, featured = true)
        val fragment = showInTestActivity(VideoDetailsFragment.newInstanceForLiveEvent(301, featured))

        val videos = awaitValue { fragment.model.playlist.value }
        assertEquals("Friday Night Live: Week 3", fragment.model.videoContext.value?.item?.title)
        assertEquals(listOf(10L, 11L), videos.map { it.id }.sorted())
    }

    @Test
    fun aLockedVideoRoutesToItsGateInsteadOfPlaying() {
        VHXApplication.preferences.autoplay = true
        val fragment = showInTestActivity(VideoDetailsFragment.newInstance(2L, null))
        val targets = mutableListOf<NavigationTarget>()
        fragment.model.uiActions = object : VideoDetailsViewModel.UiActions by fragment.videoDetailsUiActions {
            override fun navigateTo(navigationTarget: NavigationTarget) {
                targets += navigationTarget
            }
        }

        val subscribe = awaitValue { fragment.view?.withText(fragment.getString(R.string.call_to_action_subscribe_button)) }
        subscribe.performClick()

        assertNull(VHXApplication.player.exoPlayer)
        // Signed out, subscribing starts at the roadblock (sign in or sign up).
        assertTrue(targets.single() is NavigationTarget.Gate.Roadblock)
    }

    @Test
    fun aSignedInUserPostsACommentAndAReplyButNotAnEmptyOne() {
        api.signIn("alice@mail.example", "alice-pass-1")
        VHXApplication.preferences.autoplay = false
        val fragment = showInTestActivity(VideoDetailsFragment.newInstance(1L, null))
        awaitValue { fragment.view?.findViewById<View>(R.id.comments_tab_button)?.takeIf { it.isShown } }.performClick()
        val view = fragment.requireView()
        val list = fragment.commentsTab!!.descendants.filterIsInstance<RecyclerView>().single()
        fun post(text: String) {
            view.findViewById<EditText>(R.id.comment_box_input).setText(text)
            view.findViewById<View>(R.id.send_button).performClick()
        }
        fun listed() = (list.adapter as CommentsPagingAdapter).snapshot().items.map {
            when (it) {
                is CommentsPagingAdapter.CommentItem.Comment -> it.comment.message
                is CommentsPagingAdapter.CommentItem.Reply -> "> " + it.comment.message
                else -> null
            }
        }

        post("Who else saw the lights?")
        val at = awaitValue { listed().indexOf("Who else saw the lights?").takeIf { it >= 0 } }
        list.scrollToPosition(at)
        // A tap on the comment turns the box to a reply to it.
        (awaitValue { list.withText("Who else saw the lights?") }.parent as View).performClick()
        post("Me, twice.")
        awaitValue { listed().takeIf { "> Me, twice." in it } }
        post("  ")
        repeat(10) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20)) }

        assertEquals(at + 1, listed().indexOf("> Me, twice."))
        val video = fragment.model.videoContext.value!!.item
        val posted = VimeoOTTApiClient.ItemCommentsApiClient(video).comments().subscribeOn(Schedulers.io()).blockingGet().items
        assertEquals(3, posted.size)
    }
}
