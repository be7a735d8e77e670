/*
 * Shows BrowseFragment in a test activity with the api rule serving content, waits for known
 * titles to appear, then inspects the rows it built. One test counts each row's items. The other
 * turns auto-scroll on in the default shared preferences, then moves the main looper's clock
 * forward to see the featured carousel move.
 */
package tv.vhx.browse

import android.os.Looper.getMainLooper
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.vhx.R
import tv.vhx.api.StandInApi
import tv.vhx.testing.awaitUntil
import tv.vhx.testing.showInTestActivity
import tv.vhx.testing.withText

@RunWith(RobolectricTestRunner::class)
class BrowseFragmentTest {

    @get:Rule
    val api = StandInApi()

    @Test
    fun browseShowsTheFeaturedRowThenTheCategoryRows() {
        val fragment = showInTestActivity(BrowseFragment())

        val screen = fragment.requireView()
        // Rows load asynchronously, so all three texts must be on screen before counting;
        // otherwise the row list could still be half built.
        awaitUntil { screen.withText("Northern Lights") != null && screen.withText("Documentaries") != null && screen.withText("Ocean Worlds: Reefs") != null }
        val rows = screen.findViewById<RecyclerView>(R.id.browse_rows_list)
        // The featured carousel holds the first category's five items; the Documentaries row its four
        val rowItemCounts = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<RecyclerView>(R.id.browse_row_items).adapter!!.itemCount }
        assertEquals(listOf(5, 4), rowItemCounts)
    }

    @Test
    fun theFeaturedCarouselMovesOnByItselfAfterTwelveSeconds() {
        // The preference is committed before the fragment is created, so auto-scroll is already on
        // when the carousel is set up.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean(AutoScrollEnabledPreference.KEY, true).commit()
        val screen = showInTestActivity(BrowseFragment()).requireView()
        awaitUntil { screen.withText("Northern Lights") != null }
        // The first row holds the featured carousel, the row expected to scroll by itself.
        val carousel = screen.findViewById<RecyclerView>(R.id.browse_rows_list).getChildAt(0).findViewById<AutoScrollableRecyclerView>(R.id.browse_row_items)

        // Fifteen seconds of looper time covers the twelve-second delay with room to spare.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15))
        // A first visible position above 0 shows the carousel has moved off its first item.
        assertTrue((carousel.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() > 0)
    }
}
