/*
 * Checks that Robolectric starts the app's VHXApplication, which exposes itself and its
 * preferences statically. It also checks that a base URL written through the shared preferences is
 * stored and changes the QA flag.
 */
package tv.vhx

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VHXApplicationTest {

    @Test
    fun manifestStartsTheApplicationWhosePreferencesOutliveTheirInstance() {
        val application = RuntimeEnvironment.getApplication() as VHXApplication
        assertEquals(application, VHXApplication.context)
        assertEquals(Preferences.DEFAULT_BASE_URL, VHXApplication.preferences.baseUrl)
        assertFalse(VHXApplication.isUsingQaServer)

        // Written through the static preferences, then read back through a new Preferences
        // instance, which shows the value was stored rather than only kept in that object.
        VHXApplication.preferences.baseUrl = "https://api.qa.example"

        assertEquals("https://api.qa.example", Preferences(application).baseUrl)
        // The QA flag follows the stored base URL, so it becomes true once the URL points at the
        // QA host.
        assertTrue(VHXApplication.isUsingQaServer)
    }
}
