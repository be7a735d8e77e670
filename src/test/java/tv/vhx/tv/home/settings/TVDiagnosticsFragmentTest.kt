/*
 * Checks, under Robolectric with the television qualifier, that the TV diagnostics screen shows
 * the device model, the OS release and the stored device id, and that its network speed field ends
 * up holding a positive decimal figure.
 */
package tv.vhx.tv.home.settings

import android.os.Build
import android.widget.TextView
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.StandInApi
import tv.vhx.testing.awaitValue
import tv.vhx.testing.showInTestActivity
import tv.vhx.testing.withText

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TVDiagnosticsFragmentTest {

    @get:Rule
    val api = StandInApi()

    @Test
    fun diagnosticsShowTheDeviceAndASpeedMeasuredFromTheServer() {
        val activity = showInTestActivity(TVDiagnosticsFragment()).requireActivity()
        val screen = activity.window.decorView
        assertNotNull(screen.withText(activity.getString(R.string.settings_option_diagnostics_tv_model, Build.MODEL)))
        assertNotNull(screen.withText(activity.getString(R.string.settings_option_diagnostics_tv_os_version, Build.VERSION.RELEASE)))
        assertNotNull(screen.withText(activity.getString(R.string.settings_option_diagnostics_tv_device_id, VHXApplication.preferences.deviceId)))

        val speed = activity.findViewById<TextView>(R.id.tv_network_speed)
        // Polls until the speed text holds a decimal such as "12.5" and parses it. The pattern
        // needs digits on both sides of a dot, so a text like "12" gives null. The test then waits
        // on rather than reading it.
        val mbps = awaitValue { Regex("[0-9]+\\.[0-9]+").find(speed.text)?.value?.toDouble() }
        assertTrue(mbps > 0)
    }
}
