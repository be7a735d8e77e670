package tv.vhx.browse

import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
        awaitUntil { screen.withText("Northern Lights") != null && screen.withText("Documentaries") != null && screen.withText("Ocean Worlds: Reefs") != null }
        val rows = screen.findViewById<RecyclerView>(R.id.browse_rows_list)
        // The featured carousel holds the first category's five items; the Documentaries row its four
        val rowItemCounts = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<RecyclerView>(R.id.browse_row_items).adapter!!.itemCount }
        assertEquals(listOf(5, 4), rowItemCounts)
    }
}
