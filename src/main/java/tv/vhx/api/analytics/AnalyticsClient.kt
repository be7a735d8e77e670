package tv.vhx.api.analytics

import android.util.Log

/**
 * The app's analytics. Here only what the download code reports: handled exceptions, written to
 * the log. The integrations that events and exceptions go to come with the analytics issue (6),
 * whose AnalyticsClient replaces this one.
 */
object AnalyticsClient {

    fun logException(throwable: Throwable) {
        Log.e("AnalyticsClient", "Handled exception", throwable)
    }
}
