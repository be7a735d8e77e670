/*
 * Exercises the phone sign-in and sign-up gates against the StandInApi. Signing in from the
 * welcome gate stores the user and token and tells analytics. A guest's purchase meets the
 * roadblock gate, which closes after sign-in. A wrong password brings an error dialog, a new user
 * reaches the subscription plans, and an invalid e-mail keeps the form from submitting. type, tap
 * and signIn act on views by id in the activity's decor view. Tests start either from HomeActivity
 * via openWelcomeGate or from a single gate opened in a TestActivity via openGate.
 */
package tv.vhx.ui.access

import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.StandInApi
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.home.openHome
import tv.vhx.navigation.NavigationTarget
import tv.vhx.testing.awaitUntil
import tv.vhx.testing.awaitValue
import tv.vhx.testing.idleAfterTap
import tv.vhx.testing.withText
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.subscription.utils.LineEditText

@RunWith(RobolectricTestRunner::class)
class AuthGateFragmentTest {

    @get:Rule
    val api = StandInApi()

    /**
     * Text goes into the LineEditText's inner editText, not the wrapper view.
     */
    private fun View.type(id: Int, text: String) = findViewById<LineEditText>(id).editText.setText(text)

    private fun View.tap(id: Int) {
        idleAfterTap()
        findViewById<View>(id).performClick()
    }

    /** The e-mail step, then the password step. */
    private fun signIn(screen: View, email: String, password: String) {
        // The password field appears only after the e-mail step's continue, so each field is
        // awaited as shown before anything is typed into it.
        awaitUntil { screen.findViewById<View>(R.id.signin_email)?.isShown == true }
        screen.type(R.id.signin_email, email)
        screen.tap(R.id.signin_login)
        awaitUntil { screen.findViewById<View>(R.id.sign_in_password_field)?.isShown == true }
        screen.type(R.id.sign_in_password_field, password)
        screen.tap(R.id.sign_in_password_continue)
    }

    /** HomeActivity once its splash, which covers the welcome gate and takes its taps, left. */
    private fun openWelcomeGate() = openHome().get().also { activity ->
        val fragments = activity.supportFragmentManager
        // Both must hold: the welcome gate may already be added while the splash still covers it.
        awaitUntil { fragments.findFragmentByTag("SPLASH_SCREEN_TAG") == null && fragments.fragments.any { it is WelcomeGateFragment } }
    }

    /** From a gate's start step, as Alice, until every gate closed. */
    private fun signInFromTheStartStep(activity: FragmentActivity) {
        activity.window.decorView.tap(R.id.start_sign_in_button)
        signIn(activity.window.decorView, "alice@mail.example", "alice-pass-1")
        // Success means no GateFragment remains, so any gate that led to this sign-in, such as a
        // roadblock, must have closed too.
        awaitUntil { activity.supportFragmentManager.fragments.none { it is GateFragment } }
    }

    @Test
    fun aUserOfTheDataFileSignsInFromTheWelcomeGate() {
        signInFromTheStartStep(openWelcomeGate())

        val preferences = VHXApplication.preferences
        // In the test data, alice's account has id 1001.
        assertEquals("1001", preferences.userId)
        assertEquals("alice@mail.example", preferences.userEmail)
        assertNotNull(preferences.privateOAuthToken?.accessToken)
        // The Sentry user is awaited rather than asserted at once, since it is checked through a
        // poll of its scope.
        awaitUntil { analyticsUserId() == "1001" }
    }

    @Test
    fun aGuestsBuyOrRentMeetsTheRoadblockWhichClosesOnceSignedIn() {
        val activity = openWelcomeGate()
        // Browsing as a guest closes the welcome gate without signing in.
        activity.window.decorView.tap(R.id.start_browse_button)
        awaitUntil { activity.supportFragmentManager.fragments.none { it is GateFragment } }

        // Opens the purchase gate for collection 106 with product 204; for a guest this must bring
        // up the roadblock.
        activity.navigateTo(NavigationTarget.Gate.Purchase(ItemContext(Collection(106), null), listOf(OTTProduct().apply { id = 204 }), Screen.COLLECTION_DETAIL))
        awaitUntil { activity.supportFragmentManager.fragments.any { it is RoadblockGateFragment && it.view != null } }
        // The roadblock offers the same start step, so the same sign-in path applies and every
        // gate must then close.
        signInFromTheStartStep(activity)
    }

    @Test
    fun aWrongPasswordIsRefused() {
        val activity = openGate(AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_IN))
        // The password is not alice's, so the server refuses it.
        signIn(activity.window.decorView, "alice@mail.example", "not-alices-pass")

        // The refusal shows as an AlertDialog, fetched as the latest dialog Robolectric's
        // ShadowDialog tracked.
        val dialog = awaitValue { ShadowDialog.getLatestDialog() as? AlertDialog }
        assertNotNull(dialog.window!!.decorView.withText(activity.getString(R.string.subscription_sign_in_dialog_wrong_password_title_error)))
        assertFalse(VHXApplication.preferences.isLoggedIn)
    }

    @Test
    fun aNewUserSignsUpThenMeetsThePlans() {
        val activity = openGate(AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_UP))
        val screen = activity.window.decorView
        // The SIGN_UP first step opens the account form directly, so its name field is awaited.
        awaitUntil { screen.findViewById<View>(R.id.new_account_name_field)?.isShown == true }
        screen.type(R.id.new_account_name_field, "Carol")
        screen.type(R.id.new_account_email_field, "carol@mail.example")
        screen.type(R.id.new_account_password_field, "carol-pass-3")
        screen.tap(R.id.new_account_continue_button)

        // After sign-up the gate moves on to the subscription plans, and the new account is
        // already stored; the test data gives it id 1003.
        awaitUntil { activity.supportFragmentManager.fragments.any { it is SubscriptionGateFragment } }
        assertEquals("carol@mail.example", VHXApplication.preferences.userEmail)
        assertEquals("1003", VHXApplication.preferences.userId)
    }

    @Test
    fun anInvalidEmailIsRefused() {
        val activity = openGate(AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_UP))
        val screen = activity.window.decorView
        awaitUntil { screen.findViewById<View>(R.id.new_account_name_field)?.isShown == true }
        screen.type(R.id.new_account_name_field, "Carol")
        // "carol@" has no domain, so the form keeps its continue button disabled.
        screen.type(R.id.new_account_email_field, "carol@")
        screen.type(R.id.new_account_password_field, "carol-pass-3")
        assertFalse(screen.findViewById<View>(R.id.new_account_continue_button).isEnabled)

        // The keyboard's Done on the last field
        screen.findViewById<LineEditText>(R.id.new_account_password_field).editText.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // Lets the Done action's handling run before the error text is checked.
        idleAfterTap()

        // Done on the last field still validates, showing the invalid-email text instead of
        // signing up.
        assertNotNull(screen.withText(activity.getString(R.string.registration_invalid_email_text)))
        assertFalse(VHXApplication.preferences.isLoggedIn)
    }
}
