/*
 * Checks the TV settings row. Which options it lists depends on whether a user is signed in, and
 * clicking the loop-videos card flips the stored preference. Both tests reach the page through
 * openTvSettings and read it through listedOptions and card.
 */
package tv.vhx.tv.home.settings

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.vhx.VHXApplication
import tv.vhx.api.StandInApi
import tv.vhx.testing.awaitUntil

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvSettingsFragmentTest {

    @get:Rule
    val api = StandInApi()

    @Test
    fun aSignedOutUserIsOfferedSignInAndASignedInOneTheAccountEntries() {
        val signedOut = openTvSettings()
        // The options are listed asynchronously, so the test waits for Login before asserting that
        // Logout is absent.
        awaitUntil { Option.Login in signedOut.listedOptions() }
        assertFalse(Option.Logout in signedOut.listedOptions())

        api.signIn("alice@mail.example", "alice-pass-1")
        // The page is reopened after sign-in rather than the signed-out one being reused.
        val signedIn = openTvSettings()
        awaitUntil { Option.Logout in signedIn.listedOptions() }
        assertTrue(signedIn.listedOptions().containsAll(listOf(Option.ManageDevices, Option.DeleteAccount)))
        assertFalse(Option.Login in signedIn.listedOptions())
    }

    @Test
    fun theLoopVideosCardTogglesTheStoredSetting() {
        val settings = openTvSettings()
        // Loop videos starts off, so one click must turn it on.
        assertFalse(VHXApplication.preferences.loopVideos)
        settings.card(Option.LoopVideos).performClick()
        assertTrue(VHXApplication.preferences.loopVideos)
    }
}
