/*
 * Drives the video details screen against the local API server held by the StandInApi rule. It
 * covers resuming playback and saving the position on pause, a live event's playlist, routing a
 * locked video to a gate, posting comments and replies, and the home screen's comment box for
 * signed-in users and guests. It also checks two view details, an error view's fade and a header
 * rendered twice. Tests share the app's global player and preferences, so each sets autoplay
 * itself.
 */
package tv.vhx.video

import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.view.descendants
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayout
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
import org.robolectric.android.controller.ActivityController
import tv.vhx.R
import tv.vhx.TestActivity
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.StandInApi
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.comment.CommentBoxDialog
import tv.vhx.comment.CommentsPagingAdapter
import tv.vhx.home.HomeActivity
import tv.vhx.home.openHome
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationTarget
import tv.vhx.testing.idleAfterTap
import tv.vhx.testing.showInTestActivity
import tv.vhx.testing.withText
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.header.ItemHeaderView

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
            // On timeout the message carries the player's state and error, showing where playback
            // stopped.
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
        // setup() takes the activity through create, start, resume and visible.
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup()

        val fragment = VideoDetailsFragment.newInstance(1L, null)
        // commitNow adds the fragment synchronously, so its view and model exist before the wait.
        activity.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        awaitValue { VHXApplication.player.exoPlayer?.takeIf { it.playbackState == Player.STATE_READY } }

        val playerAdapter = fragment.model.playbackControlGlue.playerAdapter
        assertEquals("Northern Lights: Arrival", fragment.model.videoContext.value?.item?.title)
        assertTrue(playerAdapter.isPlaying)
        // The locally stored position 2 wins over the server's 1310 s.
        assertEquals(2L, playerAdapter.currentPosition)

        // Leaving the screen saves the play state, and it reaches the service
        activity.pause()
        // Pausing saves the play state. The wait ends once the server's timecode for user "1001"
        // and video "1" has dropped below 1310, meaning the local position replaced it.
        awaitValue { RestClient.getApiServices().playStates("1001", "1").blockingGet().singleOrNull()?.takeIf { it.timecode < 1310 } }
    }

    @Test
    fun aLiveEventFromTheFeaturedRowListsItsVideos() {
        VHXApplication.preferences.autoplay = false
        // The live event is opened with a featured category as its context parent, as when it is
        // picked from the featured row.
        val featured = ContextParent.Collection.Category(101, 4, null, featured = true)
        val fragment = showInTestActivity(VideoDetailsFragment.newInstanceForLiveEvent(301, featured))

        // The playlist stays null until the event's videos are loaded.
        val videos = awaitValue { fragment.model.playlist.value }
        assertEquals("Friday Night Live: Week 3", fragment.model.videoContext.value?.item?.title)
        // Sorted, so only which videos are listed is asserted, not their order.
        assertEquals(listOf(10L, 11L), videos.map { it.id }.sorted())
    }

    @Test
    fun aLockedVideoRoutesToItsGateInsteadOfPlaying() {
        VHXApplication.preferences.autoplay = true
        val fragment = showInTestActivity(VideoDetailsFragment.newInstance(2L, null))
        val targets = mutableListOf<NavigationTarget>()
        // Delegates every UI action to the fragment's own implementation except navigateTo, which
        // is recorded instead of navigating.
        fragment.model.uiActions = object : VideoDetailsViewModel.UiActions by fragment.videoDetailsUiActions {
            override fun navigateTo(navigationTarget: NavigationTarget) {
                targets += navigationTarget
            }
        }

        // Waits for the subscribe call to action to be shown, which it is instead of playback.
        val subscribe = awaitValue { fragment.view?.withText(fragment.getString(R.string.call_to_action_subscribe_button)) }
        subscribe.performClick()

        // No player was created, so the locked video never started.
        assertNull(VHXApplication.player.exoPlayer)
        // Signed out, subscribing starts at the roadblock (sign in or sign up).
        assertTrue(targets.single() is NavigationTarget.Gate.Roadblock)
    }

    @Test
    fun aSignedInUserPostsACommentAndAReplyButNotAnEmptyOne() {
        api.signIn("alice@mail.example", "alice-pass-1")
        VHXApplication.preferences.autoplay = false
        val fragment = showInTestActivity(VideoDetailsFragment.newInstance(1L, null))
        // Waits for the comments tab button to be shown, then opens the tab.
        awaitValue { fragment.view?.findViewById<View>(R.id.comments_tab_button)?.takeIf { it.isShown } }.performClick()
        val view = fragment.requireView()
        // single() fails unless the comments tab holds exactly one RecyclerView.
        val list = fragment.commentsTab!!.descendants.filterIsInstance<RecyclerView>().single()
        fun post(text: String) {
            view.findViewById<EditText>(R.id.comment_box_input).setText(text)
            view.findViewById<View>(R.id.send_button).performClick()
        }
        // Flattens the adapter's loaded items to their messages, marks replies with "> " and turns
        // other item kinds into null, so order and nesting can be compared.
        fun listed() = (list.adapter as CommentsPagingAdapter).snapshot().items.map {
            when (it) {
                is CommentsPagingAdapter.CommentItem.Comment -> it.comment.message
                is CommentsPagingAdapter.CommentItem.Reply -> "> " + it.comment.message
                else -> null
            }
        }

        post("Who else saw the lights?")
        // The new comment's position once it appears in the list.
        val at = awaitValue { listed().indexOf("Who else saw the lights?").takeIf { it >= 0 } }
        // Scrolled into view so its row is bound and can be found by its text.
        list.scrollToPosition(at)
        // A tap on the comment turns the box to a reply to it.
        (awaitValue { list.withText("Who else saw the lights?") }.parent as View).performClick()
        post("Me, twice.")
        awaitValue { listed().takeIf { "> Me, twice." in it } }
        // A blank message. Ten 20 ms rounds give it time to arrive, and the list position and the
        // server count below show it was not posted.
        post("  ")
        repeat(10) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20)) }

        // The reply sits right under the comment it answers.
        assertEquals(at + 1, listed().indexOf("> Me, twice."))
        val video = fragment.model.videoContext.value!!.item
        val posted = VimeoOTTApiClient.ItemCommentsApiClient(video).comments().subscribeOn(Schedulers.io()).blockingGet().items
        // Read from the server, so it counts what was posted and not only what the list shows.
        assertEquals(3, posted.size)
    }

    /** Touches the screen at the middle of [view], as a finger does: what is drawn there on top takes it. */
    private fun touch(view: View) {
        // Window coordinates of the view's top-left, which the root view's dispatchTouchEvent
        // expects.
        val at = IntArray(2).also(view::getLocationInWindow)
        val time = SystemClock.uptimeMillis()
        // A tap is a down and an up at the same time and point. Sending both from the root lets
        // whichever view covers that point take them.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
            view.rootView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        }
        // Runs the click handling the events posted.
        shadowOf(getMainLooper()).idle()
    }

    /** Opens the home screen (a guest starts browsing), Arrival from a link and its comments tab; gives back the comment box. */
    private fun openArrivalsCommentBox(controller: ActivityController<HomeActivity>): EditText {
        val home = controller.get()
        // Only a guest sees the start-browsing button.
        if (!VHXApplication.preferences.isLoggedIn) {
            val startBrowsing = awaitValue {
                // Also waits for the splash fragment to be gone, so the tap lands on the home
                // screen and not on the splash.
                home.findViewById<View>(R.id.start_browse_button)?.takeIf { it.isShown && home.supportFragmentManager.findFragmentByTag("SPLASH_SCREEN_TAG") == null }
            }
            // The home screen takes no back (which closes the gate) right after a screen comes in
            idleAfterTap()
            touch(startBrowsing)
        }
        // The gate container empties once browsing has started.
        awaitValue { home.findViewById<ViewGroup>(R.id.gate_container).takeIf { it.childCount == 0 } }
        // A link to video 1, delivered as a new intent to the running home activity.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.vhx.tv/open?video=1")))
        val details = awaitValue { home.supportFragmentManager.fragments.firstOrNull { it is VideoDetailsFragment } as? VideoDetailsFragment }
        touch(awaitValue { details.view?.findViewById<View>(R.id.comments_tab_button)?.takeIf { it.isShown } })
        // A comment already on the server being shown means the comments have loaded.
        awaitValue { details.view?.withText("The ending gave me chills.") }
        return awaitValue { details.view?.findViewById<EditText>(R.id.comment_box_input)?.takeIf { it.isShown } }
    }

    @Test
    fun theCommentBoxAboveTheTabBarPostsThroughItsDialog() {
        api.signIn("alice@mail.example", "alice-pass-1")
        // As the sign-in stores it
        VHXApplication.preferences.userName = "Alice Novak"
        VHXApplication.preferences.autoplay = false
        val home = openHome()
        val box = openArrivalsCommentBox(home)
        // The inline box shows the add-comment placeholder as its hint.
        assertEquals(box.context.getString(R.string.item_details_comments_add_comment_placeholder_text), box.hint)

        // Touching the inline box opens the comment dialog instead of typing in place.
        touch(box)
        val dialog = awaitValue { home.get().supportFragmentManager.findFragmentByTag(CommentBoxDialog.TAG)?.view }
        dialog.findViewById<EditText>(R.id.comment_box_input).setText("Who else saw the lights?")
        touch(dialog.findViewById(R.id.send_button))

        // The comments list is the only RecyclerView in the window whose adapter is a
        // CommentsPagingAdapter.
        val list = (box.rootView as ViewGroup).descendants.filterIsInstance<RecyclerView>().single { it.adapter is CommentsPagingAdapter }
        awaitValue { (list.adapter as CommentsPagingAdapter).snapshot().items.firstOrNull { (it as? CommentsPagingAdapter.CommentItem.Comment)?.comment?.message == "Who else saw the lights?" } }
        // After the post, the inline box is empty.
        assertEquals("", box.text.toString())
    }

    @Test
    fun aGuestTappingTheCommentBoxIsAskedToSignIn() {
        VHXApplication.preferences.autoplay = false
        val home = openHome()
        touch(openArrivalsCommentBox(home))

        // A guest gets the sign-in screen and no comment dialog.
        awaitValue { home.get().findViewById<View>(R.id.signin_login)?.takeIf { it.isShown } }
        assertNull(home.get().supportFragmentManager.findFragmentByTag(CommentBoxDialog.TAG))
    }

    @Test
    fun anErrorHiddenBeforeItsFadeInStartsStaysHidden() {
        val errorView = VideoErrorView(Robolectric.buildActivity(TestActivity::class.java).setup().get())
        (errorView.context as TestActivity).setContentView(errorView)
        // hide() comes before the fade-in started by showAs has run; after a second of looper time
        // the alpha must still be 0.
        errorView.showAs(VideoErrorView.ErrorType.NETWORK)
        errorView.hide()
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0f, errorView.alpha)
    }

    @Test
    fun aHeaderRenderedAgainWithNoSubtitleShowsItsBadgeOnce() {
        val header = ItemHeaderView(Robolectric.buildActivity(TestActivity::class.java).setup().get())
        val state = ItemHeaderView.State(title = "Arrival", has4kBadge = true) {}
        // The same state is rendered twice, and the second render must not add the badge again.
        header.render(state)
        header.render(state)
        // The spacer and the badge
        assertEquals(2, header.findViewById<FlexboxLayout>(R.id.content_container).childCount)
    }
}
