/*
 * Types a query into SearchFragment, narrows it to one genre through the filters dialog and the
 * genre dialog it opens, and checks the results list. Then it types a query with no match and
 * expects the no-results text and an empty list.
 */
package tv.vhx.search

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.StandInApi
import tv.vhx.testing.awaitUntil
import tv.vhx.testing.awaitValue
import tv.vhx.testing.showInTestActivity
import tv.vhx.testing.withText

@RunWith(RobolectricTestRunner::class)
class SearchFragmentTest {

    @get:Rule
    val api = StandInApi()

    @Test
    fun aFilteredSearchListsItsMatchesAndAQueryWithNoMatchSaysSo() {
        val fragment = showInTestActivity(SearchFragment())
        val screen = fragment.requireView()
        val results = screen.findViewById<RecyclerView>(R.id.search_results_list)

        // Of the items matching "the", the genre Road Movie (on the second page of genres) keeps The Long Road, the movie and its video
        screen.findViewById<EditText>(R.id.search_query_input).setText("the")
        val filtersButton = screen.findViewById<View>(R.id.search_filters_button)
        // The filters button may not be shown right after the query is typed, so the test waits
        // for it before clicking.
        awaitUntil { filtersButton.isShown }
        filtersButton.performClick()
        val filters = awaitValue { ShadowDialog.getLatestDialog() as? AlertDialog }
        // The first entry of the filters dialog is expected to open the genre list.
        filters.listView.performItemClick(null, 0, 0)
        // takeIf skips the filters dialog, which stays the latest dialog until the genre dialog
        // opens.
        val genres = awaitValue { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it !== filters } }
        // The genre is found by its label, not a fixed index. It comes from the second page of
        // genres, so its position depends on what has loaded.
        val roadMovie = (0 until genres.listView.adapter.count).first { genres.listView.adapter.getItem(it).toString() == "Road Movie" }
        genres.listView.performItemClick(null, roadMovie, roadMovie.toLong())
        genres.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Two items are expected, the movie and its video, both matching the query within Road
        // Movie.
        awaitUntil { results.adapter!!.itemCount == 2 && screen.withText("The Long Road") != null }

        screen.findViewById<EditText>(R.id.search_query_input).setText("Zanzibar")
        // Both conditions are needed, so results left over from the filtered query cannot pass the
        // check.
        awaitUntil { screen.withText(VHXApplication.getString(R.string.search_no_results_text)) != null && results.adapter!!.itemCount == 0 }
    }
}
