/*
 * Opens HomeActivity through openHome, with the api rule serving content, and checks four paths.
 * The first start goes through the welcome gate into browse, and a view link opens a video. A
 * refused refresh token leads to a sign-out dialog. A purchase target opens a product page that
 * stays in place when it is asked for again. Waits use awaitUntil and awaitValue, since fragments
 * and data arrive after setup.
 */
package tv.vhx.home

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.StandInApi
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.billing.storeOffers
import tv.vhx.browse.BrowseFragment
import tv.vhx.navigation.NavigationTarget
import tv.vhx.testing.awaitUntil
import tv.vhx.testing.awaitValue
import tv.vhx.testing.withText
import tv.vhx.tv.home.OttDialog
import tv.vhx.tvod.TvodDetailsFragment
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.access.WelcomeGateFragment
import tv.vhx.ui.item.ItemContext
import tv.vhx.video.VideoDetailsFragment

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    @get:Rule
    val api = StandInApi()

    @Test
    fun theFirstStartShowsTheWelcomeGateAndStartBrowsingShowsBrowsesRows() {
        val activity = openHome().get()
        val fragments = activity.supportFragmentManager
        // The splash screen must be gone and the welcome gate shown before the gate's button can
        // be found.
        awaitUntil { fragments.findFragmentByTag("SPLASH_SCREEN_TAG") == null && fragments.fragments.any { it is WelcomeGateFragment } }

        activity.findViewById<View>(R.id.start_browse_button).performClick()

        // Every GateFragment is removed once browsing starts, and the preference records that
        // browsing is enabled.
        awaitUntil { fragments.fragments.none { it is GateFragment } }
        assertTrue(VHXApplication.preferences.isBrowsingEnabled)
        val browse = fragments.fragments.single { it is BrowseFragment }.requireView()
        // The featured carousel and the categories' rows
        awaitUntil { browse.withText("Northern Lights") != null && browse.withText("Documentaries") != null }
    }

    @Test
    fun aLinkToAVideoOpensThatVideo() {
        val controller = openHome()

        // newIntent hands the link to the running activity, as a second launch would; video=7
        // names the video.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.vhx.tv/open?video=7")))

        val details = awaitValue { controller.get().supportFragmentManager.fragments.firstOrNull { it is VideoDetailsFragment } as? VideoDetailsFragment }
        // Waiting for the title shows that the video's data loaded, not just that the fragment was
        // added.
        awaitUntil { details.model.videoContext.value?.item?.title == "Behind the Scenes" }
    }

    @Test
    fun aRefusedRefreshTokenSignsTheUserOut() {
        val email = "alice@mail.example"
        api.signIn(email, "alice-pass-1")
        // On another device Alice signs in and signs every other device out
        val other = RestClient.getApiServices().token("password", email, "alice-pass-1").execute().body()!!
        // The revoke is sent with plain OkHttp and the other token as bearer; a 204 means the
        // service accepted it.
        val revoke = Request.Builder().url("${VHXApplication.preferences.baseUrl}/customers/me/devices/revoke")
            .header("Authorization", "Bearer ${other.accessToken}").post(FormBody.Builder().build()).build()
        assertEquals(204, OkHttpClient().newCall(revoke).execute().use { it.code })

        // Home is opened only after the revoke, so its requests run with the revoked credentials.
        val activity = openHome().get()

        val dialog = awaitValue { activity.supportFragmentManager.fragments.firstOrNull { it is OttDialog } as? OttDialog }
        // Tapping Sign out in the dialog clears the login and finishes the activity.
        awaitValue { dialog.view?.withText("Sign out") }.performClick()
        assertFalse(VHXApplication.preferences.isLoggedIn)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun buyOrRentOpensTheProductsPageWithTheStoresOfferAndKeepsItShown() {
        api.signIn("alice@mail.example", "alice-pass-1")
        val activity = openHome().get()
        // A Purchase gate for collection 106 offering product 204, of which only the id is set.
        val buyOrRent = NavigationTarget.Gate.Purchase(ItemContext(Collection(106), null), listOf(OTTProduct().apply { id = 204 }), Screen.COLLECTION_DETAIL)
        activity.navigateTo(buyOrRent)

        val page = awaitValue { activity.supportFragmentManager.fragments.firstOrNull { it is TvodDetailsFragment }?.view }
        // The rent offer is answered again on each poll until the price shows.
        awaitUntil {
            storeOffers("tv.vhx.product.204.rent", "The Long Road (rental)", "$3.99")
            page.withText("Rent $3.99")?.isShown == true
        }
        // The page's own header asks again: the page stays, and nothing is added
        val entries = activity.supportFragmentManager.backStackEntryCount
        // Asking for the same target a second time must leave the back stack size unchanged.
        activity.navigateTo(buyOrRent)
        // Runs pending fragment transactions, so any entry the second request added would be
        // counted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(entries, activity.supportFragmentManager.backStackEntryCount)
        assertTrue(page.isShown)
    }
}
