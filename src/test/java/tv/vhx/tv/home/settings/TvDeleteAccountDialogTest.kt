/*
 * Opens the TV delete-account dialog for alice through her settings card and checks both outcomes.
 * If the deletion succeeds, the deleted message shows, and its OK finishes the home activity,
 * signs her out and makes the server refuse her password. If the account is already gone from the
 * server, confirming shows the something-went-wrong message. openDeleteAccount and messageOver
 * wait on fragment managers, so each step proceeds only once its view exists.
 */
package tv.vhx.tv.home.settings

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.StandInApi
import tv.vhx.testing.awaitUntil
import tv.vhx.testing.awaitValue
import tv.vhx.testing.withText
import tv.vhx.tv.home.TvDeleteAccountDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvDeleteAccountDialogTest {

    @get:Rule
    val api = StandInApi()

    /** Alice's delete-account dialog, opened from her TV settings. */
    private fun openDeleteAccount(): TvDeleteAccountDialog {
        api.signIn("alice@mail.example", "alice-pass-1")
        val settings = openTvSettings()
        settings.card(Option.DeleteAccount).performClick()
        val fragments = settings.requireActivity().supportFragmentManager
        // The dialog is found by its class-name tag and returned only once its view exists, so
        // confirm() can call requireView without throwing.
        return awaitValue { (fragments.findFragmentByTag(TvDeleteAccountDialog::class.java.name) as? TvDeleteAccountDialog)?.takeIf { it.view != null } }
    }

    /**
     * Clicks the view whose text is the delete-account button label; the !! fails the test if that
     * label is not on screen.
     */
    private fun TvDeleteAccountDialog.confirm() = requireView().withText(getString(R.string.delete_account_button))!!.performClick()

    /** The shown message dialog over [dialog] titled [title]. */
    private fun messageOver(dialog: TvDeleteAccountDialog, title: Int) =
        awaitValue { dialog.childFragmentManager.fragments.firstNotNullOfOrNull { it.view?.takeIf { view -> view.withText(dialog.getString(title)) != null } } }

    @Test
    fun deletingDeletesTheAccountOnTheServerAndSignsOut() {
        val dialog = openDeleteAccount()
        val home = dialog.requireActivity()
        dialog.confirm()
        // The OK button is searched inside the message's own view, not the whole dialog.
        messageOver(dialog, R.string.delete_account_deleted_title_text).withText(dialog.getString(R.string.general_ok_button))!!.performClick()

        // Signing out finishes the home activity; the login check runs only after that wait.
        awaitUntil { home.isFinishing }
        assertFalse(VHXApplication.preferences.isLoggedIn)
        // A new password-grant token request that answers 401 shows the account is gone on the
        // server, not just the local session.
        assertEquals(401, RestClient.getApiServices().token("password", "alice@mail.example", "alice-pass-1").execute().code())
    }

    @Test
    fun aDeletionTheServerRefusesShowsSomethingWentWrong() {
        val dialog = openDeleteAccount()
        // The account goes from the server meanwhile (as from another device): it refuses this TV's token and its refresh
        RestClient.getApiServices().deleteAccount("1001").blockingAwait()
        dialog.confirm()
        // messageOver is itself the assertion: it waits until a child fragment's view shows that
        // title.
        messageOver(dialog, R.string.general_something_went_wrong_title_text)
    }
}
