/*
 * Checks which environment Sentry is set up with for each API base URL. Because the check reads
 * the global Sentry hub, each call sees whatever the latest constructor set.
 */
package tv.vhx.api.analytics

import io.sentry.Sentry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.VHXApplication

@RunWith(RobolectricTestRunner::class)
class SentryIntegrationTest {

    /**
     * Builds the integration only for its effect of setting up Sentry, then reads the environment
     * from the current hub.
     */
    private fun environmentFor(baseUrl: String): String? {
        SentryIntegration(baseUrl)
        return Sentry.getCurrentHub().options.environment
    }

    @Test
    fun environmentIsProductionOnTheProductionApiQaWithTheServerNumberElsewhereAndDebugOnQaServers() {
        assertEquals("production", environmentFor("https://api.vhx.tv"))
        // A numbered API host such as "api5" gives "qa" plus that number, here "qa5".
        assertEquals("qa5", environmentFor("https://api5.vhx.example"))

        // Once the stored base URL is a QA server, the environment is "debug" even for the
        // production host.
        VHXApplication.preferences.baseUrl = "https://api.qa.example"

        assertEquals("debug", environmentFor("https://api.vhx.tv"))
    }
}
