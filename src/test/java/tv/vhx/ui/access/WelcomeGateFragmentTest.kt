package tv.vhx.ui.access

import android.view.View
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.vhx.R
import tv.vhx.api.StandInApi
import tv.vhx.home.HomeActivity
import tv.vhx.testing.awaitUntil

@RunWith(RobolectricTestRunner::class)
class WelcomeGateFragmentTest {

    @get:Rule
    val api = StandInApi()

    @Test
    fun startBrowsingClosesTheWelcomeGate() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(HomeActivity::class.java, launch).setup().get()
        val fragments = activity.supportFragmentManager

        // The splash covers the gate (and takes its taps) until it leaves
        awaitUntil { fragments.findFragmentByTag("SPLASH_SCREEN_TAG") == null && fragments.fragments.any { it is WelcomeGateFragment } }
        activity.findViewById<View>(R.id.start_browse_button).performClick()

        awaitUntil { fragments.fragments.none { it is GateFragment } }
    }
}
