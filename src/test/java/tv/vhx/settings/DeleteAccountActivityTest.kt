/*
 * Walks from the phone home's profile tab to the delete-account entry, then drives
 * DeleteAccountActivity, built from the intent the home started for a result. A wrong confirmation
 * word leaves the button disabled and the screen open. The right word closes it with RESULT_OK,
 * after which a password grant with the old credentials is refused. Passing that result back to
 * the home is expected to sign out.
 */
package tv.vhx.settings

import android.app.Activity
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.StandInApi
import tv.vhx.home.openHome
import tv.vhx.home.HomeTabBarFragment
import tv.vhx.profile.ProfileFragment
import tv.vhx.testing.awaitUntil
import tv.vhx.testing.awaitValue
import tv.vhx.testing.idleAfterTap

@RunWith(RobolectricTestRunner::class)
class DeleteAccountActivityTest {

    @get:Rule
    val api = StandInApi()

    @Test
    fun deleteAccountRefusesAWrongConfirmationAndDeletesOnTheRightOneThenSignsOut() {
        api.signIn("alice@mail.example", "alice-pass-1")
        val home = openHome().get()
        // A tab can only be selected once HomeTabBarFragment is attached.
        awaitUntil { home.supportFragmentManager.fragments.any { it is HomeTabBarFragment } }
        home.selectTab(HomeTabBarFragment.HomeTabBarItem.PROFILE)
        val settings = awaitValue {
            home.supportFragmentManager.fragments.filterIsInstance<ProfileFragment>().firstOrNull()
                ?.childFragmentManager?.fragments?.firstOrNull() as? ProfileFragment.SettingsFragment
        }
        val deleteTitle = home.getString(R.string.settings_option_delete_account_title_text)
        val deleteEntry = awaitValue {
            // The entry is matched by its title from resources; the preference screen can be null
            // until the settings have built it.
            settings.preferenceScreen?.let { screen -> (0 until screen.preferenceCount).map { screen.getPreference(it) }.firstOrNull { it.title == deleteTitle } }
        }
        deleteEntry.performClick()

        // Robolectric records the activity started for a result on the home's shadow instead of
        // launching it, so the test builds that activity from the recorded intent.
        val request = awaitValue { shadowOf(home).nextStartedActivityForResult }
        val screen = Robolectric.buildActivity(DeleteAccountActivity::class.java, request.intent).setup().get()
        val confirm = screen.findViewById<EditText>(R.id.confirm_edit_text)
        val deleteButton = screen.findViewById<View>(R.id.delete_button)
        confirm.setText("delete")
        assertFalse(deleteButton.isEnabled)
        deleteButton.performClick()
        // Idling a second lets the debounce pass, so the later tap with the right word is not
        // dropped; the screen must still be open.
        idleAfterTap()
        assertFalse(screen.isFinishing)

        // The confirm word is read from resources, so the test follows whatever word the running
        // locale uses.
        confirm.setText(screen.getString(R.string.delete_account_confirm_word))
        deleteButton.performClick()
        awaitUntil { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // A 401 for a fresh password grant with the same credentials is taken as proof the account
        // is gone.
        assertEquals(401, RestClient.getApiServices().token("password", "alice@mail.example", "alice-pass-1").execute().code())

        // The result is handed to the home through its shadow, which runs the home's result
        // handling.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertFalse(VHXApplication.preferences.isLoggedIn)
    }
}
