package tv.vhx.home

import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.vhx.R
import tv.vhx.api.StandInApi
import tv.vhx.ui.access.WelcomeGateFragment

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    @get:Rule
    val api = StandInApi()

    /** Runs the main looper until [condition] holds, for at most 30 seconds. */
    private fun awaitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    private fun View.withText(text: String): View? =
        if (this is TextView && isShown && this.text.toString() == text) this
        else (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.withText(text) }

    @Test
    fun theFirstStartShowsTheWelcomeGateOverBrowsesRows() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(HomeActivity::class.java, launch).setup().get()
        awaitUntil { activity.supportFragmentManager.fragments.any { it is WelcomeGateFragment } }

        // The featured carousel and the categories' rows load beneath the gate
        val screen = activity.window.decorView
        awaitUntil { screen.withText("Northern Lights") != null && screen.withText("Documentaries") != null }
        assertTrue(screen.findViewById<View>(R.id.start_browse_button).isShown)
    }
}
