/*
 * Opens TV details screens through TvHomeActivity.navigateTo and checks the rows a series, a movie
 * and a live event put in the details adapter. It then drives D-pad keys to reach the purchase
 * screen and the live player. rows reduces each ListRow to its header name and card titles, which
 * skips the overview row. watchLive serves both the guest and the subscriber run: it presses right
 * until Watch live has focus, then presses center.
 */
package tv.vhx.tv.details

import android.view.KeyEvent
import android.widget.TextView
import androidx.leanback.widget.ListRow
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.vhx.api.StandInApi
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.navigation.NavigationTarget
import tv.vhx.testing.awaitUntil
import tv.vhx.testing.awaitValue
import tv.vhx.testing.idleAfterTap
import tv.vhx.testing.withText
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.openTvHome
import tv.vhx.tv.player.TvPlaybackFragment
import tv.vhx.tv.press
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.presenter.ItemCardView
import tv.vhx.ui.access.RoadblockGateFragment
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.product.tv.TvPurchaseProductFragment

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvItemDetailsFragmentTest {

    @get:Rule
    val api = StandInApi()

    private fun openDetails(target: NavigationTarget): TvItemDetailsFragment {
        val activity = openTvHome()
        activity.navigateTo(target)
        // The details fragment may not be added right after navigateTo, so the test waits for it.
        return awaitValue { activity.supportFragmentManager.fragments.filterIsInstance<TvItemDetailsFragment>().firstOrNull() }
    }

    /** The rows under the overview, each as its header and its cards' titles. */
    private fun TvItemDetailsFragment.rows() = (0 until adapter.size()).mapNotNull { adapter.get(it) as? ListRow }.map { row ->
        row.headerItem?.name to (0 until row.adapter.size()).map { (row.adapter.get(it) as CardPresenter.CardItem.Item).itemContext.item.title }
    }

    @Test
    fun aSeriesShowsItsSeasonsAndTheEpisodesOfTheChosenOne() {
        val details = openDetails(NavigationTarget.Details(ItemContext(Collection(103), null)))
        // The test waits for both season rows before comparing, so the equality is not checked
        // against an adapter still loading.
        awaitUntil { details.rows().size == 2 }
        val season1 = "Season 1" to listOf("Northern Lights: Arrival", "Northern Lights: The Signal", "Northern Lights: Whiteout")
        assertEquals(listOf(season1, "Season 2" to listOf("Northern Lights: Thaw", "Northern Lights: Aurora")), details.rows())

        // With the overview row at 0 and Season 1 at 1, position 2 is expected to be Season 2;
        // selecting it should bring that row and its first episode into view.
        details.setSelectedPosition(2)
        val screen = details.requireView()
        awaitUntil { screen.withText("Season 2") != null && screen.withText("Northern Lights: Thaw") != null }
    }

    @Test
    fun aMovieShowsItsOverviewAndItsVideos() {
        val details = openDetails(NavigationTarget.Details(ItemContext(Collection(106), null)))
        awaitUntil { details.requireView().withText("The feature and how it was made.") != null && details.rows().size == 2 }
        val title = details.requireView().findViewById<TextView>(androidx.leanback.R.id.lb_details_description_title)
        assertEquals("The Long Road", title.text.toString())
        // The first row has no header, hence the null name, and holds the movie's own video.
        assertEquals(listOf(null to listOf("The Long Road"), "Extras" to listOf("Behind the Scenes")), details.rows())
    }

    @Test
    fun aLiveEventShowsItsVideos() {
        val details = openDetails(NavigationTarget.LiveEvent(301))
        awaitUntil { details.rows().isNotEmpty() }
        assertEquals(listOf("Friday Night Live" to listOf("Friday Night Live: Week 1", "Friday Night Live: Week 2")), details.rows())
    }

    @Test
    fun fromTheHomeRowsTheCenterKeyOnBuyOrRentOpensThePurchaseScreen() {
        val activity = openTvHome()
        // A lambda, so each call reads the title of whichever card has focus now.
        val focused = { (activity.window.decorView.findFocus() as? ItemCardView)?.titleText?.toString() }
        // Right from the headers into the Featured row, then along it to the product's card
        awaitUntil { focused() == "Ocean Worlds" || activity.press(KeyEvent.KEYCODE_DPAD_RIGHT).let { idleAfterTap(); false } }
        // The let block in the loop above always gives false, so the loop ends only when the card
        // has focus. Each round idles a second so the key press settles. The first center press is
        // expected to open the details, with focus on Buy or rent; the second opens the purchase
        // screen.
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        awaitUntil { (activity.window.decorView.findFocus() as? TextView)?.text?.toString() == "Buy or rent" }
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        awaitValue { activity.supportFragmentManager.fragments.filterIsInstance<TvPurchaseProductFragment>().firstOrNull() }
    }

    /** Opens the live event's details and presses the center key on its "Watch live", reached by the right key. */
    private fun watchLive(): TvHomeActivity {
        // The cast is needed because openDetails returns only the fragment.
        val activity = openDetails(NavigationTarget.LiveEvent(301)).requireActivity() as TvHomeActivity
        // As in the home-rows test, the press branch always gives false, so the loop ends only
        // once Watch live has focus.
        awaitUntil {
            (activity.window.decorView.findFocus() as? TextView)?.text?.toString() == "Watch live" ||
                activity.press(KeyEvent.KEYCODE_DPAD_RIGHT).let { idleAfterTap(); false }
        }
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        return activity
    }

    @Test
    fun watchLiveOpensTheGateForAGuestAndPlaysTheLatestVideoForASubscriber() {
        // The latest video is not free: a guest meets the gate, not a playback error
        val guest = watchLive()
        // A guest is expected to reach RoadblockGateFragment.
        awaitValue { guest.supportFragmentManager.fragments.filterIsInstance<RoadblockGateFragment>().firstOrNull() }

        api.signIn("alice@mail.example", "alice-pass-1")
        api.grant("1001")
        // The test blocks on a permission refresh on IO, so the grant is known before the second
        // run.
        AccessApiClient.updateUserPermissions().subscribeOn(Schedulers.io()).blockingGet()
        // The subscriber run opens a new TvHomeActivity; the guest's activity is left as it was.
        val activity = watchLive()
        // The test also waits for the fragment's view, since the glue is read only from a playback
        // fragment whose view exists.
        val player = awaitValue { activity.supportFragmentManager.fragments.filterIsInstance<TvPlaybackFragment>().firstOrNull()?.takeIf { it.view != null } }
        awaitUntil { player.glue.isPrepared }
        // Video 12 is expected as live event 301's latest video.
        assertEquals(12L, player.glue.playbackInfo?.videoId)
    }
}
