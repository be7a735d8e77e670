package tv.vhx.api

import apiserver.ApiServer
import com.valrebex.player.offline.DownloadUtil
import java.nio.file.Paths
import org.junit.rules.ExternalResource
import tv.vhx.VHXApplication

/**
 * Runs the API stand-in server for a test, with the app's base URL pointed at it.
 */
class StandInApi : ExternalResource() {

    private lateinit var server: ApiServer

    override fun before() {
        // A downloader an earlier test's background work started belongs to that test's application
        runCatching { DownloadUtil.release() }
        // Port 0 lets the system pick a free port, so tests never clash over one. The stub data
        // path is relative to the module directory.
        server = ApiServer.start(0, Paths.get("../stubs/api-server/data.json"))
        // Set after start, once the actual port is known.
        VHXApplication.preferences.baseUrl = "http://127.0.0.1:${server.port()}"
    }

    /** Stops the server, and releases the downloader and player the test's screens may have started. */
    override fun after() {
        server.stop()
        // Unlike before(), this release is not wrapped in runCatching, so an error here fails the
        // test.
        DownloadUtil.release()
        // Removes any player a screen started, so the next test starts without one.
        VHXApplication.player.removeVideoPlayer()
    }

    fun acceptReceipt(purchaseToken: String) = server.acceptReceipt(purchaseToken)

    /** Grants a user a subscription, or with a product a purchase of it (until expiresAt, if given). */
    fun grant(userId: String, productId: Long? = null, expiresAt: String? = null) = server.grant(userId, productId, expiresAt)

    fun signIn(email: String, password: String) {
        // Uses the password grant. The !! throws when the token response has no body, which fails
        // the test at sign-in.
        val token = RestClient.getApiServices().token("password", email, password).execute().body()!!
        // Stored the way a signed-in session keeps them, so later requests and screens see this
        // user.
        VHXApplication.preferences.privateOAuthToken = token
        VHXApplication.preferences.userId = token.userId
        VHXApplication.preferences.userEmail = email
    }
}
