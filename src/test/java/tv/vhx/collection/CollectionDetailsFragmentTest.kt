/*
 * Exercises collection screens in a test activity, with the api rule serving content. The tests
 * cover a series' season picker and sort order, and a product page with a store price. They also
 * cover the item options dialog adding a video to My List and removing it, the options dialog
 * after the activity is recreated, and the load-error dialog. Most steps wait with awaitUntil
 * because data and dialogs arrive asynchronously. List checks read the paging adapter's snapshot,
 * not the views.
 */
package tv.vhx.collection

import android.os.Looper.getMainLooper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.valrebex.player.ott.models.Item
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tv.vhx.R
import tv.vhx.TestActivity
import tv.vhx.api.analytics.Screen
import tv.vhx.api.StandInApi
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.isLocked
import tv.vhx.billing.storeOffers
import tv.vhx.controllers.ItemActionsController
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.testing.awaitUntil
import tv.vhx.testing.idleAfterTap
import tv.vhx.testing.showInTestActivity
import tv.vhx.testing.withText
import tv.vhx.tvod.TvodDetailsFragment
import tv.vhx.ui.ItemActionsDialog.Companion.showActionsDialog
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.listing.ItemsPagingAdapter
import tv.vhx.ui.item.listing.header.ItemsListHeader

@RunWith(RobolectricTestRunner::class)
class CollectionDetailsFragmentTest {

    @get:Rule
    val api = StandInApi()

    /**
     * Keeps only the Entry rows of the adapter's current snapshot, dropping headers, and returns
     * their items; it sees only pages already loaded.
     */
    private fun ItemDetailsFragment<*>.entries(): List<Item> =
        itemsPagingAdapter.snapshot().items.filterIsInstance<ItemsPagingAdapter.ListItem.Entry>().map { it.itemContext.item }

    /**
     * The root is passed as a function so it is looked up again on each poll, because a dialog or
     * fragment view may not exist yet when the tap is asked for.
     */
    private fun tapText(root: () -> View?, text: String) {
        awaitUntil { root()?.withText(text) != null }
        root()!!.withText(text)!!.performClick()
    }

    @Test
    fun aSeriesListsTheEpisodesOfThePickedSeasonInTheChosenOrder() {
        // Collection 103 is expected to be a series whose first season holds episodes 1 to 3.
        val fragment = CollectionDetailsFragment.newInstance(103, forceHideDetails = true)
        showInTestActivity(fragment)

        awaitUntil { fragment.entries().map { it.id } == listOf(1L, 2L, 3L) }
        // The first snapshot row is the header, and its selection names the season shown.
        val header = fragment.itemsPagingAdapter.snapshot().items.first() as ItemsPagingAdapter.ListItem.Header
        assertEquals("Season 1", (header.header as ItemsListHeader.SelectionListHeader).itemContext.item.title)

        // The season picker lists the series' seasons
        tapText({ fragment.view }, fragment.getString(R.string.items_list_change_season_button))
        // This stays null until the season dialog, found by tag on the fragment's child manager,
        // has a window.
        val picker = { (fragment.childFragmentManager.findFragmentByTag("SeasonSelectionDialog") as? DialogFragment)?.dialog?.window?.decorView }
        tapText(picker, "Season 2")
        awaitUntil { fragment.entries().map { it.id } == listOf(4L, 5L) }

        // Sorted alphabetically: "Aurora" before "Thaw"
        fragment.requireView().findViewById<Toolbar>(R.id.collection_toolbar).menu.performIdentifierAction(R.id.action_filter, 0)
        val sortDialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Position 2 of the sort list is clicked; which order it picks is checked only through the
        // ids that follow.
        sortDialog.listView.performItemClick(null, 2, 2)
        awaitUntil { fragment.entries().map { it.id } == listOf(5L, 4L) }
    }

    @Test
    fun aProductShowsTheStoresPriceAndKeepsItsItemsLocked() {
        val fragment = TvodDetailsFragment.newInstance(201)
        showInTestActivity(fragment)

        // Product 201 is expected to hold items 8 and 9.
        awaitUntil { fragment.entries().map { it.id } == listOf(8L, 9L) }
        // The store offers the product to buy (not to rent): the section shows its price
        val content = fragment.requireView()
        // The store answer is sent again on every poll until the price shows, so it does not
        // matter when the page starts listening.
        awaitUntil {
            storeOffers("tv.vhx.product.201.buy", "Ocean Worlds", "$9.99")
            content.withText("Buy $9.99")?.isShown == true
        }
        // Only a buy sku was offered, so the rent button must not be visible.
        assertTrue(content.findViewById<View>(R.id.rent_button).visibility != View.VISIBLE)
        // Nothing was bought, so every entry stays locked.
        fragment.itemsPagingAdapter.snapshot().items.filterIsInstance<ItemsPagingAdapter.ListItem.Entry>()
            .forEach { assertTrue(it.itemContext.isLocked()) }
    }

    @Test
    fun itemOptionsAddAVideoToMyListAndRemoveItAgain() {
        api.signIn("alice@mail.example", "alice-pass-1")
        // The My List API of user 1001 is read directly, so the list is checked on the service and
        // not through the screen.
        val myList = BrandInteractor.siteApiClient.user("1001").myListApi
        // subscribeOn moves the request to the io scheduler, and blockingGet waits for its result.
        val onMyList = { myList.items().subscribeOn(Schedulers.io()).blockingGet().items.any { it.id == 7L } }
        val fragment = CollectionDetailsFragment.newInstance(106)
        showInTestActivity(fragment)
        awaitUntil { fragment.entries().any { it.id == 7L } }

        // Two passes: the first adds video 7 and the second removes it, so pass 0 expects the
        // video on the list and pass 1 expects it gone.
        repeat(2) { time ->
            // Taps on a control within a second of the last one are ignored
            idleAfterTap()
            // The row is the title text's grandparent view, and the options button is looked for
            // inside it.
            val row = { fragment.view?.withText("Behind the Scenes")?.parent?.parent as? View }
            awaitUntil { row() != null }
            row()!!.findViewById<View>(R.id.collection_item_options).performClick()
            // The options dialog is tagged on the parent fragment manager, and this gives null
            // once the dialog is dismissed.
            val options = { (fragment.parentFragmentManager.findFragmentByTag("ItemOptionsDialog") as? DialogFragment)?.dialog?.window?.decorView }
            // The My List option takes taps once it knows whether the video is on the list
            val myListOption = { options()?.withText(fragment.getString(R.string.general_actions_add_to_my_list_button))?.parent?.parent as? View }
            awaitUntil { myListOption()?.findViewById<View>(R.id.dialog_item_spinner)?.visibility == View.GONE }
            myListOption()!!.performClick()
            // Waits both for the list to change on the service and for the dialog to close, so the
            // next pass starts with no dialog open.
            awaitUntil { onMyList() == (time == 0) && options() == null }
        }
    }

    @Test
    fun itemOptionsMadeAgainWithTheirActivityCloseAsTheirChoiceWouldReachNobody() {
        // A separately built activity is used so that its controller can recreate it.
        val controller = Robolectric.buildActivity(TestActivity::class.java).setup()
        // Opens the options dialog directly from the activity for collection 106, outside any
        // collection screen.
        controller.get().showActionsDialog(ItemActionsController { Screen.COLLECTION_DETAIL }, ItemContext(Collection(106), null))
        shadowOf(getMainLooper()).idle()

        // Recreating the activity restores its fragments; the options dialog is expected not to be
        // among them.
        controller.recreate()
        shadowOf(getMainLooper()).idle()
        assertNull(controller.get().supportFragmentManager.findFragmentByTag("ItemOptionsDialog"))
    }

    @Test
    fun aCollectionTheServiceDoesNotHaveShowsTheLoadError() {
        // An id the service does not have should make loading fail.
        val fragment = CollectionDetailsFragment.newInstance(999)
        showInTestActivity(fragment)

        // The error appears as a dialog and not in the fragment's view, so the latest dialog is
        // polled.
        awaitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.window!!.decorView.withText(fragment.getString(R.string.general_content_load_title_error)) != null)
    }
}
