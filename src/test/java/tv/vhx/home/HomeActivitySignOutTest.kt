/*
 * Signs a user in through AuthViewModel and opens HomeActivity, then calls signOut. It checks that
 * the login flag, user id, token and analytics user id are all cleared, and that the activity
 * starts itself again and finishes.
 */
package tv.vhx.home

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.VHXApplication
import tv.vhx.api.StandInApi
import tv.vhx.testing.awaitUntil
import tv.vhx.ui.access.AuthViewModel
import tv.vhx.ui.access.analyticsUserId

@RunWith(RobolectricTestRunner::class)
class HomeActivitySignOutTest {

    @get:Rule
    val api = StandInApi()

    @Test
    fun signingOutForgetsTheUserAndStartsAfresh() {
        val preferences = VHXApplication.preferences
        preferences.subscriptionEmail = "alice@mail.example"
        // Only the password is passed here; the test stores subscriptionEmail first for this
        // sign-in.
        val signIn = AuthViewModel().authenticate("alice-pass-1").test()
        // Waits until the sign-in has emitted and analytics knows user 1001, so sign-out has state
        // to clear.
        awaitUntil { signIn.valueCount() == 1 && analyticsUserId() == "1001" }
        val activity = openHome().get()

        activity.signOut()

        assertFalse(preferences.isLoggedIn)
        assertNull(preferences.userId)
        assertNull(preferences.privateOAuthToken)
        assertNull(analyticsUserId())
        // Sign-out starts an activity with this one's component, then finishes this one.
        assertEquals(activity.intent.component, shadowOf(activity).nextStartedActivity.component)
        assertTrue(activity.isFinishing)
    }
}
