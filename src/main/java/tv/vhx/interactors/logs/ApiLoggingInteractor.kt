/*
 * Decides whether an HTTP response, given its encoded request path and status code, should be
 * treated as an error for logging. isHttpError applies one rule per status; for a 403 on a
 * delivery path it calls canWatchVideo, which reads the numeric video id from the path, blocks to
 * load that video from local storage, and asks AccessController whether it can be watched.
 */
package tv.vhx.interactors.logs

import java.net.HttpURLConnection
import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.controllers.access.AccessController
import tv.vhx.ui.item.ItemContext

object ApiLoggingInteractor {

    fun isHttpError(encodedPath: String, statusCode: Int): Boolean {
        // Example: 500 falls to the else branch and counts, 302 does not, 503 never counts, and
        // 401 counts only for the exact token path.
        return when (statusCode) {
            HttpURLConnection.HTTP_BAD_REQUEST -> !encodedPath.contains("oauth") // Don't capture oauth requests
            HttpURLConnection.HTTP_UNAUTHORIZED -> encodedPath == "/oauth/token"
            // A 403 on a delivery path counts only when the stored video is watchable; a missing
            // id, absent video or load failure makes canWatchVideo return false.
            HttpURLConnection.HTTP_FORBIDDEN -> !encodedPath.contains("/delivery") || canWatchVideo(encodedPath) // Don't capture delivery of videos we don't have permission for
            HttpURLConnection.HTTP_NOT_FOUND -> !setOf("/customers/subscription", "/customers/find_by_email").contains(encodedPath)
            HttpURLConnection.HTTP_BAD_METHOD -> encodedPath != "/login"
            HttpURLConnection.HTTP_UNAVAILABLE -> false
            else -> statusCode !in 200..399
        }
    }

    /**
     *  Check if user has access to video in the specified path
     */
    private fun canWatchVideo(encodedPath: String): Boolean {
        val videoId = getVideoIdFromEncodedPath(encodedPath)
        return try {
            val video = videoId?.let {
                VimeoOTTLocalStorage.VideoStorage(videoId)
                    .get()
                    ?.blockingGet()
            }
            video?.let {
                AccessController.canWatch(ItemContext(it))
            } ?: false
        } catch (e: Exception) {
            false
        }
    }

    /**
     *  Extract video id from encoded path
     */
    private fun getVideoIdFromEncodedPath(encodedPath: String): Long? {
        // Only digits between /videos/ and /delivery match, so "/videos/42/delivery" gives 42,
        // while a number too large for Long gives null.
        val regex = Regex("/videos/(\\d+)/delivery")
        val matchResult = regex.find(encodedPath)
        val videoId = matchResult?.groupValues?.getOrNull(1) // capture video id
        return videoId?.toLongOrNull()
    }
}
