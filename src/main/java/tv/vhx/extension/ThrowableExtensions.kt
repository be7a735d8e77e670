package tv.vhx.extension

import java.net.HttpURLConnection
import retrofit2.HttpException

private const val HTTP_UNAVAILABLE_FOR_LEGAL_REASONS = 451

/**
 * True for an API answer refusing content in the viewer's region: HTTP 451, or a 403 whose
 * error body names the geo restriction (a plain 403 means no access, e.g. an expired
 * subscription).
 */
fun Throwable.isGeoBlockingException(): Boolean {
    // An HTTP error wrapped once, as the cause, counts too; one nested deeper does not.
    val httpException = this as? HttpException ?: cause as? HttpException ?: return false
    return when (httpException.code()) {
        HTTP_UNAVAILABLE_FOR_LEGAL_REASONS -> true
        // Reading the body consumes it, and a failed read counts as not geo-blocked.
        HttpURLConnection.HTTP_FORBIDDEN -> httpException.response()?.errorBody()?.let { body ->
            runCatching { body.string() }.getOrNull()?.contains("geo", ignoreCase = true)
        } == true
        else -> false
    }
}
