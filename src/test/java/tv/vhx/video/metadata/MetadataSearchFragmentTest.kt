package tv.vhx.video.metadata

import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.StandInApi
import tv.vhx.home.HomeActivity
import tv.vhx.video.VideoDetailsFragment

@RunWith(RobolectricTestRunner::class)
class MetadataSearchFragmentTest {

    @get:Rule
    val api = StandInApi()

    /** Runs the main looper until [value] gives something, for at most 10 seconds. */
    private fun <T> awaitValue(value: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20))
            value()?.let { return it }
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    private fun View.withText(text: String): View? =
        if (this is TextView && this.text.toString() == text && isShown) this
        else (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.withText(text) }

    @Test
    fun aCastMemberOfAVideoListsTheVideosTheyPlayIn() {
        VHXApplication.preferences.autoplay = false
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val details = VideoDetailsFragment.newInstance(1L, null)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, details).commitNow()

        awaitValue { details.view?.withText("Ida Berg") }.performClick()

        val search = awaitValue { activity.supportFragmentManager.findFragmentByTag(MetadataSearchFragment.TAG)?.view }
        val results = search.findViewById<RecyclerView>(R.id.searchResultRecyclerView).adapter as MetadataSearchAdapter
        val titles = awaitValue { results.currentList?.map { it.item.title }?.takeIf { it.isNotEmpty() } }
        assertEquals(listOf("Arrival", "The Signal", "Whiteout", "Thaw", "Aurora").map { "Northern Lights: $it" }, titles)
    }
}
