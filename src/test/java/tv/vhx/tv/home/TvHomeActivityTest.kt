/*
 * Opens TvHomeActivity as the Leanback launcher does and checks its TvHomeFragment: the browse
 * rows, search, the signed-out library, purchases with none, and the purchases grid after its view
 * is made again. open waits for the home fragment to resume, selects the tab's header by the tab's
 * ordinal, and waits until the page has the expected type and a shown view. Further tests return
 * to a library with no child screen, follow a deep link to a live event without video, and check
 * that back goes from the rows to the headers before leaving.
 */
package tv.vhx.tv.home

import android.view.View
import androidx.leanback.app.TvItemsGridFragment
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.leanback.widget.ListRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowDialog
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.vhx.R
import tv.vhx.api.StandInApi
import tv.vhx.dialog.LoadingDialog
import tv.vhx.testing.awaitUntil
import tv.vhx.testing.awaitValue
import tv.vhx.testing.withText
import tv.vhx.tv.openTvHome
import tv.vhx.tv.home.explore.TvBrowseFragment
import tv.vhx.tv.home.library.TvLibraryEmptyFragment
import tv.vhx.tv.home.library.TvLibraryFragment
import tv.vhx.tv.home.purchases.TvPurchasesFragment
import tv.vhx.tv.home.search.TvSearchFragment
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.tv.presenter.ItemCardView
import tv.vhx.util.DeepLinkHelper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvHomeActivityTest {

    @get:Rule
    val api = StandInApi()

    /**
     * The cast throws if the home content is not a TvHomeFragment.
     */
    private val TvHomeActivity.home: TvHomeFragment
        get() = contentFragment as TvHomeFragment

    /** Selects [tab]'s header, as the user does, and returns its page once it shows. */
    private inline fun <reified T : Fragment> TvHomeActivity.open(tab: TvHomeFragment.Tab): T {
        // The selected position is set only once the home fragment is resumed.
        awaitUntil { home.isResumed }
        // The tab's ordinal is used as the header position, so Tab must list the tabs in header
        // order.
        home.selectedPosition = tab.ordinal
        // The reified T lets the cast test the page's type; takeIf also waits until the page's
        // view is shown.
        return awaitValue { (home.mainFragment as? T)?.takeIf { it.view?.isShown == true } }
    }

    @Test
    fun theHomeShowsTheCategoriesRowsOfCards() {
        // The adapter is taken at once and filled later. Every row is cast to ListRow and every
        // card to an item card, so any other kind fails the cast. The map is read again until at
        // least one row exists.
        val rows = (openTvHome().home.mainFragment as TvBrowseFragment).adapter
        val cards = awaitValue {
            (0 until rows.size()).map { rows[it] as ListRow }.takeIf { it.isNotEmpty() }?.associate { row ->
                row.headerItem.name to (0 until row.adapter.size()).map { (row.adapter[it] as CardPresenter.CardItem.Item).itemContext.item.title }
            }
        }
        // associate keeps insertion order, so the keys come in row order.
        assertEquals(listOf("Featured", "Documentaries"), cards.keys.toList())
        assertTrue("Northern Lights" in cards["Featured"]!! && "Ocean Worlds: Reefs" in cards["Documentaries"]!!)
    }

    @Test
    fun searchListsAMatchAndTellsWhenNothingMatches() {
        val search = openTvHome().open<TvSearchFragment>(TvHomeFragment.Tab.SEARCH)
        val field = search.requireView().requireViewById<EditText>(R.id.search_text)
        field.setText("Ocean")
        awaitUntil { search.requireView().withText("Ocean Worlds: Reefs") != null }

        field.setText("Zebra")
        val noResults = search.getString(R.string.search_no_results_text)
        // Both conditions are needed, so the old match must be gone, not only the message shown.
        awaitUntil { search.requireView().withText(noResults) != null && search.requireView().withText("Ocean Worlds: Reefs") == null }
    }

    @Test
    fun theLibrarySignedOutShowsItsEmptyStateWithSignIn() {
        val library = openTvHome().open<TvLibraryFragment>(TvHomeFragment.Tab.LIBRARY)
        // Signed out, the library's first child is expected to be its empty screen.
        val empty = awaitValue { library.childFragmentManager.fragments.firstOrNull() as? TvLibraryEmptyFragment }
        awaitUntil { empty.view?.findViewById<View>(R.id.sign_in_no_items_button)?.isShown == true }
    }

    @Test
    fun purchasesWithNoneTellsSo() {
        api.signIn("alice@mail.example", "alice-pass-1")
        val purchases = openTvHome().open<TvPurchasesFragment>(TvHomeFragment.Tab.PURCHASES)
        val message = purchases.getString(R.string.purchases_tab_empty_state_message_text)
        awaitUntil { purchases.requireView().withText(message) != null }
    }

    @Test
    fun thePurchasesGridStillOpensAnItemOnceItsViewIsMadeAgain() {
        api.signIn("alice@mail.example", "alice-pass-1")
        // The grant gives the account a purchase, so the grid has an Ocean Worlds card to click.
        api.grant("1001", 201)
        val activity = openTvHome()
        val purchases = activity.open<TvPurchasesFragment>(TvHomeFragment.Tab.PURCHASES)
        val grid = awaitValue { purchases.childFragmentManager.fragments.firstOrNull() as? TvItemsGridFragment }
        // Its view is made anew without onCreate, as when it comes back from a back stack
        purchases.childFragmentManager.beginTransaction().detach(grid).commitNow()
        // Detach then attach, each committed at once, makes the grid's view again while keeping
        // the same fragment.
        purchases.childFragmentManager.beginTransaction().attach(grid).commitNow()
        // From the matching text, walks up the parents to the ItemCardView that takes the click.
        val card = { grid.view?.withText("Ocean Worlds")?.let { generateSequence(it) { it.parent as? View }.firstOrNull { it is ItemCardView } } }
        awaitUntil { card() != null }
        card()!!.performClick()
        // The click is expected to open details even with the new view.
        awaitUntil { activity.supportFragmentManager.fragments.any { it is TvItemDetailsFragment } }
    }

    @Test
    fun aReturnToTheLibraryWhileItReloadsWithNoScreenInItDoesNotFail() {
        val library = openTvHome().open<TvLibraryFragment>(TvHomeFragment.Tab.LIBRARY)
        val empty = awaitValue { library.childFragmentManager.fragments.firstOrNull() as? TvLibraryEmptyFragment }
        // While it loads, the library shows no screen
        library.childFragmentManager.beginTransaction().remove(empty).commitNow()
        // The test passes if onReturn throws nothing while the library has no child fragment.
        library.onReturn()
    }

    @Test
    fun aLinkToALiveEventWithNoVideoYetClosesItsLoadingDialog() {
        openTvHome().onDeepLink(DeepLinkHelper.DeepLinkParameters(liveEventId = 302))
        // The dialog is read right after the deep link, so it must already be showing. Live event
        // 302 has no video yet, and the dialog is still expected to close.
        val loading = ShadowDialog.getLatestDialog() as LoadingDialog
        awaitUntil { !loading.isShowing }
    }

    @Test
    fun purchasesSignedOutTellWhatTheyHoldNotAnError() {
        val purchases = openTvHome().open<TvPurchasesFragment>(TvHomeFragment.Tab.PURCHASES)
        val message = purchases.getString(R.string.purchases_tab_empty_state_message_text)
        // Signed out, the same empty-state message as with no purchases is expected, not an error.
        awaitUntil { purchases.requireView().withText(message) != null }
    }

    @Test
    fun backFromTheRowsBringsTheHeadersBackBeforeLeaving() {
        val activity = openTvHome()
        awaitUntil { activity.home.isResumed && (activity.home.mainFragment as TvBrowseFragment).adapter.size() > 0 }
        // Focus moves into the rows, as with the right key from the headers: the headers hide
        activity.home.mainFragment!!.requireView().requestFocus()
        // The test also waits for the header transition to end, so the back press below does not
        // land during it.
        awaitUntil { !activity.home.isShowingHeaders && !activity.home.isInHeadersTransition }
        assertTrue(activity.window.decorView.findFocus() is ItemCardView)

        // The first back is expected to bring the headers back without finishing.
        activity.onBackPressed()
        awaitUntil { activity.home.isShowingHeaders && !activity.home.isInHeadersTransition }
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        // From the headers, back finishes the activity.
        assertTrue(activity.isFinishing)
    }
}
