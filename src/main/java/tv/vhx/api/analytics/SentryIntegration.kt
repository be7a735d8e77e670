/*
 * Wraps the Sentry SDK: building the class initializes Sentry with a DSN chosen by device type, an
 * environment taken from the base URL, and tags for the site and app version. Callers then send
 * API results, caught and undelivered exceptions, screen views and duplicate purchases through it,
 * and API failures and exceptions are sampled at 5% unless debug mode is on. The settings logging
 * button toggles debug mode; while it is on, breadcrumbs are also kept locally so that stopping
 * logging or ending the session sends them as one debug report.
 */
package tv.vhx.api.analytics

import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import io.sentry.protocol.User
import java.net.UnknownHostException
import okhttp3.Response
import tv.vhx.Preferences
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.VHXApplication.Companion.context
import tv.vhx.VHXApplication.Companion.getString
import tv.vhx.VHXApplication.Companion.isUsingQaServer
import tv.vhx.VHXApplication.Companion.preferences
import tv.vhx.extension.debugLog
import tv.vhx.interactors.logs.ApiLoggingInteractor
import tv.vhx.util.Branded.appName
import tv.vhx.util.Branded.enableAnalyticsTools
import tv.vhx.util.Branded.isTestSite
import tv.vhx.util.Branded.ottVersion
import tv.vhx.util.Branded.productId
import tv.vhx.util.Branded.siteId
import tv.vhx.util.ConnectivityHelper.hasNetworkAccess
import tv.vhx.util.Device

// Share of API failures that get reported outside of debug mode
private const val API_FAILURE_RATE_LIMITING_PERCENT = 0.05

// Share of caught errors that get reported outside of debug mode
private const val ERROR_RATE_LIMITING_PERCENT = 0.05

class SentryIntegration(baseUrl: String = VHXApplication.preferences.baseUrl) {

    /**
     * Lazy, so the stored device id is read on first use and the same value is reused for the
     * object's lifetime.
     */
    private val anonymousUserId: String by lazy { "anonymous-${preferences.randomDeviceId}" }
    /**
     * Filled only while debugMode is true; starting logging clears it and sendDebugReport replays
     * and empties it.
     */
    private val debugBreadcrumbs = mutableListOf<String>()

    /**
     * Changed only by onLoggingButtonClicked and onSessionEnded; while true, every sampled report
     * is sent and debug-only breadcrumbs are recorded.
     */
    var debugMode: Boolean = false
        private set

    init {
        initFor(baseUrl)
    }

    /**
     * Safe to call again for another server: each call reruns SentryAndroid.init and sets the user
     * and tags again.
     */
    fun initFor(baseUrl: String = VHXApplication.preferences.baseUrl) {
        SentryAndroid.init(context) { options ->
            options.dsn = when {
                // The first matching branch wins, so the Fire TV and Fire tablet checks must stay
                // ahead of the generic TV type check.
                Device.isFireTv -> getString(R.string.ott_fire_tv_dsn)
                Device.isFireTablet -> getString(R.string.ott_fire_tablet_dsn)
                Device.type == Device.Type.TV -> getString(R.string.ott_android_tv_dsn)
                else -> getString(R.string.ott_android_dsn)
            }
            // A QA server or test site gives "debug", the default URL gives "production", and any
            // other URL gives "qa" plus its first run of digits, so a URL whose first digits are
            // 12 gives "qa12"; a URL with no digit has no regex match, so the whole URL is
            // appended.
            options.environment = when {
                isUsingQaServer || isTestSite -> "debug"
                baseUrl == Preferences.DEFAULT_BASE_URL -> "production"
                else -> "qa".plus(baseUrl.replaceFirst(".*?([0-9]+).*".toRegex(), "$1"))
            }
            options.release = ottVersion
            options.isAnrEnabled = false
            options.isEnableAutoSessionTracking = true
        }

        // The user is attached only when analytics tools are enabled, using the anonymous id when
        // no user id is stored.
        if (enableAnalyticsTools) {
            val user = User()
            user.id = preferences.userId ?: anonymousUserId
            Sentry.setUser(user)
        }
        // Tags are set on every init, whatever the analytics flag says.
        Sentry.setTag("svod_id", productId.toString())
        Sentry.setTag("site_id", siteId.toString())
        Sentry.setTag("site_title", appName)
        Sentry.setTag("app_version", ottVersion)
    }

    /**
     * Ends with no user attached to later events.
     */
    fun onReset() {
        val user = User()
        user.id = anonymousUserId
        Sentry.setUser(user)
        Sentry.setUser(null)
    }

    fun logFinalApiResult(encodedPath: String, response: Response?, exception: Exception?) {
        // Uses the status code when there is a response, else the exception's class and message;
        // with neither, the text is "null".
        val responseDescription = response?.code?.toString()
            ?: exception?.let { "${it.javaClass} ${it.message}" }
        addBreadcrumb("$encodedPath $responseDescription", debugModeOnly = true)
        // Outside debug mode Math.random() below 0.05 passes about one call in twenty; the
        // breadcrumb above is recorded before this check.
        if (debugMode || (Math.random() < API_FAILURE_RATE_LIMITING_PERCENT)) {
            if (
                exception?.message == "Canceled" // Do not report cancelled requests
            ) {
                return
            }
            val responseCode = response?.code
            // No response means a connection problem; when the exception is also null, a
            // NoResultException naming the path is reported in its place.
            if (responseCode == null) {
                logUnexpectedConnectionError(exception ?: NoResultException(encodedPath))
            } else if (ApiLoggingInteractor.isHttpError(encodedPath, responseCode)) {
                logErrorResponse(encodedPath, responseCode)
            }
        }
    }

    /**
     * In debug mode every message is stored locally and sent; otherwise only messages not marked
     * debugModeOnly reach Sentry.
     */
    private fun addBreadcrumb(message: String, debugModeOnly: Boolean = false) {
        when {
            debugMode -> {
                debugBreadcrumbs += message
                Sentry.addBreadcrumb(message)
            }
            !debugModeOnly -> {
                Sentry.addBreadcrumb(message)
            }
        }
    }

    private fun logErrorResponse(encodedPath: String, responseCode: Int) {
        // Produces, for example, "[API Failure] /videos 404 HTTP_NOT_FOUND" at DEBUG level.
        Sentry.captureMessage(
            "[API Failure] $encodedPath $responseCode ${getHttpStatusName(responseCode)}",
            SentryLevel.DEBUG
        )
    }

    private fun logUnexpectedConnectionError(exception: Exception) {
        // An unknown host while the device has no network is dropped; with network access it is
        // still captured.
        if (exception is UnknownHostException && !hasNetworkAccess) {
            // We are offline, so we ignore this exception
        } else {
            Sentry.captureException(exception)
        }
    }

    /**
     * Does nothing unless debug mode is on and breadcrumbs were saved. Sentry's breadcrumbs are
     * cleared before the replay so the report holds only the saved list, and cleared again after
     * capture so they do not attach to later events.
     */
    private fun sendDebugReport(message: String) {
        if (debugMode && debugBreadcrumbs.isNotEmpty()) {
            Sentry.clearBreadcrumbs()
            debugBreadcrumbs.forEach { Sentry.addBreadcrumb(it) }
            debugBreadcrumbs.clear()
            Sentry.captureMessage(message, SentryLevel.DEBUG)
            Sentry.clearBreadcrumbs()
        }
    }

    fun logException(throwable: Throwable?) {
        // A null argument is replaced so there is always something to log and capture; the debug
        // log is written before sampling.
        val error = throwable ?: UnknownError("No Throwable was provided")
        debugLog("[Caught Exception]", error.toString())
        if (debugMode || (Math.random() < ERROR_RATE_LIMITING_PERCENT)) {
            Sentry.captureException(error)
        }
    }

    /**
     * Both lines are debug-only; a null exception records "null null".
     */
    fun addBreadcrumb(exception: Exception?) {
        addBreadcrumb(
            "${exception?.javaClass} ${exception?.message}",
            debugModeOnly = true
        )
        exception?.cause?.let {
            addBreadcrumb("Caused by: ${it.javaClass} ${it.message}", debugModeOnly = true)
        }
    }

    fun logUndeliveredException(throwable: Throwable) {
        debugLog("[Undelivered]", throwable.toString())
        if (debugMode || (Math.random() < ERROR_RATE_LIMITING_PERCENT)) {
            // Sent as a WARNING message built from the throwable's text, not as a captured
            // exception.
            Sentry.captureMessage("[Undelivered] $throwable", SentryLevel.WARNING)
        }
    }

    fun identify(userId: String) {
        val user = User().apply { id = userId }
        Sentry.setUser(user)
    }

    fun logDuplicatedPurchase(userId: String, productId: Long, isSubscription: Boolean) {
        val purchaseTitle = if (isSubscription) "Subscription" else "TVOD Purchase"
        // Not sampled, so every duplicate is reported.
        Sentry.captureMessage("[Duplicate $purchaseTitle] User ID: $userId Product ID: $productId")
    }

    fun addScreenBreadcrumb(screen: Screen, itemId: Long?) {
        // Collection and video screens record the item id, which prints as "null" when absent;
        // other screens use segmentValue, falling back to vxValue.
        when (screen) {
            Screen.COLLECTION_DETAIL -> addBreadcrumb("onCollection $itemId")
            Screen.VIDEO_MOBILE,
            Screen.VIDEO_TV_DETAIL -> addBreadcrumb("onVideo $itemId")
            else -> addBreadcrumb("onView ${screen.segmentValue ?: screen.vxValue}")
        }
    }

    /**
     * Sends the report only when debug mode was on, then turns it off.
     */
    fun onSessionEnded() {
        if (debugMode) {
            sendDebugReport("Debug session report")
            debugMode = false
        }
    }

    val loggingButtonLabel: String
        get() = if (debugMode) {
            getString(R.string.settings_option_stop_logging_text)
        } else {
            getString(R.string.settings_option_start_logging_text)
        }

    /**
     * Stopping sends the gathered breadcrumbs; starting clears any leftovers so the report covers
     * only the new session.
     */
    fun onLoggingButtonClicked() {
        if (debugMode) {
            sendDebugReport("Debug mode report")
            debugMode = false
        } else {
            debugBreadcrumbs.clear()
            debugMode = true
        }
    }

    /**
     * Codes not listed fall back to their number, so 499 gives "499".
     */
    private fun getHttpStatusName(statusCode: Int): String = when (statusCode) {
        200 -> "HTTP_OK"
        201 -> "HTTP_CREATED"
        202 -> "HTTP_ACCEPTED"
        203 -> "HTTP_NOT_AUTHORITATIVE"
        204 -> "HTTP_NO_CONTENT"
        205 -> "HTTP_RESET"
        206 -> "HTTP_PARTIAL"
        300 -> "HTTP_MULTIPLE_CHOICE"
        301 -> "HTTP_MOVED_PERM"
        302 -> "HTTP_MOVED_TEMP"
        303 -> "HTTP_SEE_OTHER"
        304 -> "HTTP_NOT_MODIFIED"
        305 -> "HTTP_USE_PROXY"
        400 -> "HTTP_BAD_REQUEST"
        401 -> "HTTP_UNAUTHORIZED"
        402 -> "HTTP_PAYMENT_REQUIRED"
        403 -> "HTTP_FORBIDDEN"
        404 -> "HTTP_NOT_FOUND"
        405 -> "HTTP_BAD_METHOD"
        406 -> "HTTP_NOT_ACCEPTABLE"
        407 -> "HTTP_PROXY_AUTH"
        408 -> "HTTP_CLIENT_TIMEOUT"
        409 -> "HTTP_CONFLICT"
        410 -> "HTTP_GONE"
        411 -> "HTTP_LENGTH_REQUIRED"
        412 -> "HTTP_PRECONDITION_FAILED"
        413 -> "HTTP_ENTITY_TOO_LARGE"
        414 -> "HTTP_REQ_TOO_LONG"
        415 -> "HTTP_UNSUPPORTED_TYPE"
        416 -> "HTTP_REQUESTED_RANGE_NOT_SATISFIABLE"
        417 -> "HTTP_EXPECTATION_FAILED"
        418 -> "HTTP_I_AM_A_TEAPOT"
        421 -> "HTTP_MISDIRECTED_REQUEST"
        422 -> "HTTP_UNPROCESSABLE_ENTITY"
        423 -> "HTTP_LOCKED"
        424 -> "HTTP_FAILED_DEPENDENCY"
        425 -> "HTTP_RESERVED_FOR_WEBDAV_ADVANCED_COLLECTIONS_EXPIRED_PROPOSAL"
        426 -> "HTTP_UPGRADE_REQUIRED"
        428 -> "HTTP_PRECONDITION_REQUIRED"
        429 -> "HTTP_TOO_MANY_REQUESTS"
        431 -> "HTTP_REQUEST_HEADER_FIELDS_TOO_LARGE"
        451 -> "HTTP_UNAVAILABLE_FOR_LEGAL_REASONS"

        500 -> "HTTP_INTERNAL_ERROR"
        501 -> "HTTP_NOT_IMPLEMENTED"
        502 -> "HTTP_BAD_GATEWAY"
        503 -> "HTTP_UNAVAILABLE"
        504 -> "HTTP_GATEWAY_TIMEOUT"
        505 -> "HTTP_VERSION"
        506 -> "HTTP_VARIANT_ALSO_NEGOTIATES_EXPERIMENTAL"
        507 -> "HTTP_INSUFFICIENT_STORAGE"
        508 -> "HTTP_LOOP_DETECTED"
        510 -> "HTTP_NOT_EXTENDED"
        511 -> "HTTP_NETWORK_AUTHENTICATION_REQUIRED"
        else -> statusCode.toString()
    }

    /**
     * Raised in logFinalApiResult when neither a response nor an exception was given.
     */
    class NoResultException(encodedPath: String)
        : IllegalStateException("No response or exception for $encodedPath")
}
