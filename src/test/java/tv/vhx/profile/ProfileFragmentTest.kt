/*
 * Signs in, hosts ProfileFragment in a TestActivity and reads the titles of the settings fragment
 * it nests as a child. It checks those titles first for a signed-in user without a subscription,
 * then after a grant and a permission refresh, where Manage subscription replaces Delete account.
 */
package tv.vhx.profile

import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tv.vhx.TestActivity
import tv.vhx.api.StandInApi
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.testing.awaitValue

@RunWith(RobolectricTestRunner::class)
class ProfileFragmentTest {

    @get:Rule
    val api = StandInApi()

    @Test
    fun profileListsTheSignedInUsersEntriesAndDeleteAccountOnlyWhereAllowed() {
        api.signIn("alice@mail.example", "alice-pass-1")
        val controller = Robolectric.buildActivity(TestActivity::class.java).setup()
        val fragment = ProfileFragment()
        controller.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // The settings arrive as a child fragment after the parent's view, so the test waits for
        // them rather than reading them at once.
        val settings = awaitValue { fragment.childFragmentManager.fragments.firstOrNull() as? ProfileFragment.SettingsFragment }
        // A lambda, not a value, so each call reads the preference screen again; preferences
        // without a title are skipped.
        val titles = { settings.preferenceScreen.let { screen -> (0 until screen.preferenceCount).mapNotNull { screen.getPreference(it).title?.toString() } } }

        assertEquals(
            listOf(
                "Signed in as alice@mail.example", "Delete account", "Sign out", "Restore purchase", "Autoplay next video",
                "Auto-scroll the featured row", "Help center", "Contact support", "Terms of Service", "Privacy Policy", "Start logging", "Version"
            ),
            titles()
        )

        // A subscription not bought through this device's store keeps the account from being deleted here
        api.grant("1001")
        // Permissions refresh on the IO scheduler and the test blocks on them, so the new grant is
        // known before the screen rebuilds.
        AccessApiClient.updateUserPermissions().subscribeOn(Schedulers.io()).blockingGet()
        // Pausing and resuming the activity rebuilds the entries here; only the first three titles
        // are compared after it.
        controller.pause().resume()
        assertEquals(listOf("Signed in as alice@mail.example", "Manage subscription", "Sign out"), titles().take(3))
    }
}
