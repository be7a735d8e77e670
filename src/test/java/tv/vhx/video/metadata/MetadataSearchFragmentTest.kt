/*
 * Checks that tapping a cast member's name on a video's details opens the metadata search, which
 * lists that person's videos in the order the server gives. The search fragment is found by its
 * tag in the home activity, and results are read from its adapter's current list.
 */
package tv.vhx.video.metadata

import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.StandInApi
import tv.vhx.home.HomeActivity
import tv.vhx.testing.awaitValue
import tv.vhx.testing.withText
import tv.vhx.video.VideoDetailsFragment

@RunWith(RobolectricTestRunner::class)
class MetadataSearchFragmentTest {

    @get:Rule
    val api = StandInApi()

    @Test
    fun aCastMemberOfAVideoListsTheVideosTheyPlayIn() {
        VHXApplication.preferences.autoplay = false
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val details = VideoDetailsFragment.newInstance(1L, null)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, details).commitNow()

        // Waits until the name is shown, then clicks it.
        awaitValue { details.view?.withText("Ida Berg") }.performClick()

        val search = awaitValue { activity.supportFragmentManager.findFragmentByTag(MetadataSearchFragment.TAG)?.view }
        val results = search.findViewById<RecyclerView>(R.id.searchResultRecyclerView).adapter as MetadataSearchAdapter
        // currentList is null or empty until results arrive, and the titles are compared in list
        // order.
        val titles = awaitValue { results.currentList?.map { it.item.title }?.takeIf { it.isNotEmpty() } }
        assertEquals(listOf("Arrival", "The Signal", "Whiteout", "Thaw", "Aurora").map { "Northern Lights: $it" }, titles)
    }
}
