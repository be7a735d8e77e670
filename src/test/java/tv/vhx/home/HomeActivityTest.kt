package tv.vhx.home

import android.os.Looper.getMainLooper
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.vhx.api.StandInApi
import tv.vhx.ui.access.WelcomeGateFragment

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    @get:Rule
    val api = StandInApi()

    @Test
    fun theFirstStartFromTheLauncherShowsTheWelcomeGate() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(HomeActivity::class.java, launch).setup().get()

        val deadline = System.currentTimeMillis() + 30_000
        while (activity.supportFragmentManager.fragments.none { it is WelcomeGateFragment }) {
            assertTrue("no welcome gate: ${activity.supportFragmentManager.fragments}", System.currentTimeMillis() < deadline)
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }
}
