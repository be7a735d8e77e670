/*
 * Shows MyListFragment alone in a test activity and waits until it shows either the signed-in
 * account's watchlist titles or, with nobody signed in, the sign-in empty-state text.
 */
package tv.vhx.lists.mylist

import android.view.View
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.StandInApi
import tv.vhx.testing.awaitUntil
import tv.vhx.testing.showInTestActivity
import tv.vhx.testing.withText

@RunWith(RobolectricTestRunner::class)
class MyListFragmentTest {

    @get:Rule
    val api = StandInApi()

    /**
     * Returns the fragment's view so the tests can search its shown text with withText.
     */
    private fun show(): View {
        val fragment = showInTestActivity(MyListFragment())
        return fragment.requireView()
    }

    @Test
    fun myListListsTheSignedInUsersWatchlist() {
        api.signIn("alice@mail.example", "alice-pass-1")
        val screen = show()

        // Both titles must be shown at once; awaitUntil keeps running the main looper while the
        // list loads.
        awaitUntil { screen.withText("Northern Lights") != null && screen.withText("The Long Road") != null }
    }

    @Test
    fun myListLoggedOutOffersToSignIn() {
        val screen = show()

        awaitUntil { screen.withText(VHXApplication.getString(R.string.library_empty_state_sign_in_text)) != null }
    }
}
