/*
 * Checks device activation on TV. The sign-in gate shows an activation code, and the test posts
 * that code with bob's credentials to the server's /activate endpoint, as the website would. The
 * TV must then sign itself in as user 1002 and report that id to analytics.
 */
package tv.vhx.ui.subscription.stepviews.signin

import android.widget.TextView
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.StandInApi
import tv.vhx.testing.awaitUntil
import tv.vhx.testing.awaitValue
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.analyticsUserId
import tv.vhx.ui.access.openGate

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvSignInStepFragmentTest {

    @get:Rule
    val api = StandInApi()

    @Test
    fun aTvSignsInOnceAUserLinksItsCodeOnTheWebsite() {
        val activity = openGate(AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_IN))
        // The code text is empty until it arrives, so the wait ends only on a non-empty code.
        val code = awaitValue { activity.findViewById<TextView>(R.id.activation_code_text)?.text?.toString()?.takeIf { it.isNotEmpty() } }

        // Bob types the code on the website's activation page
        val form = FormBody.Builder().add("code", code).add("email", "bob@mail.example").add("password", "bob-pass-2").build()
        val request = Request.Builder().url("${VHXApplication.preferences.baseUrl}/activate").post(form).build()
        // 204 means the server linked the code; use closes the response body.
        assertEquals(204, OkHttpClient().newCall(request).execute().use { it.code })

        // The user id is stored just after the token, and again once the customer is read
        awaitUntil { VHXApplication.preferences.isLoggedIn && VHXApplication.preferences.userId != null }
        // In the test data, bob's account has id 1002.
        assertEquals("1002", VHXApplication.preferences.userId)
        awaitUntil { analyticsUserId() == "1002" }
    }
}
