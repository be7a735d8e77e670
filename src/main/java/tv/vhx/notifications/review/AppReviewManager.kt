/*
 * Counts Browse visits in a private preferences file and flags, from the fifth visit on, that the
 * review prompt is due unless it was already shown. countVisit sets an in-memory flag that a
 * caller reads before calling startSession. startSession records the prompt as shown before
 * binding the row, so the question is asked once even if the user never answers. A yes opens
 * Play's in-app review flow when the row's context is an Activity.
 */
package tv.vhx.notifications.review

import android.app.Activity
import android.content.Context
import com.google.android.play.core.review.ReviewManagerFactory
import tv.vhx.R
import tv.vhx.notifications.NotificationSession
import tv.vhx.notifications.NotificationViewHolder

/**
 * Asks, in the Browse notification row, whether the user enjoys the app once it has been opened
 * [VISITS_BEFORE_PROMPT] times; a yes opens Play's in-app review. The question is asked only once.
 */
object AppReviewManager {

    private const val PREFERENCES_NAME = "app_review"
    private const val KEY_VISITS = "visits"
    private const val KEY_PROMPTED = "prompted"
    private const val VISITS_BEFORE_PROMPT = 5

    /**
     * Kept only in memory. It is false after process start until countVisit runs, and startSession
     * clears it.
     */
    var shouldStartSession: Boolean = false
        private set

    /** Counts one visit to Browse and decides whether the prompt is due. */
    fun countVisit(context: Context) {
        val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        // The stored count defaults to 0, so the first visit stores 1. With VISITS_BEFORE_PROMPT
        // at 5, the flag first turns true on the fifth call and stays true on later calls until
        // the prompt is recorded.
        val visits = preferences.getInt(KEY_VISITS, 0) + 1
        preferences.edit().putInt(KEY_VISITS, visits).apply()
        shouldStartSession = !preferences.getBoolean(KEY_PROMPTED, false) && visits >= VISITS_BEFORE_PROMPT
    }

    fun startSession(viewHolder: NotificationViewHolder, onFinished: () -> Unit): NotificationSession {
        val context = viewHolder.itemView.context
        // Marked as prompted before the user answers. Leaving Browse without pressing either
        // button still counts, and the prompt does not return.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_PROMPTED, true).apply()
        shouldStartSession = false
        val session = NotificationSession(onFinished)
        viewHolder.bind(
            title = context.getString(R.string.app_review_prompt_title),
            message = context.getString(R.string.app_review_prompt_message),
            positiveText = context.getString(R.string.app_review_prompt_positive_button),
            negativeText = context.getString(R.string.app_review_prompt_negative_button),
            onPositive = {
                session.finish()
                (context as? Activity)?.let { launchReview(it) }
            },
            onNegative = { session.finish() }
        )
        return session
    }

    /**
     * Asks Play for a review request and launches the flow only when that request succeeds. A
     * failed request ends with nothing shown.
     */
    private fun launchReview(activity: Activity) {
        val reviewManager = ReviewManagerFactory.create(activity)
        reviewManager.requestReviewFlow().addOnCompleteListener { request ->
            if (request.isSuccessful) reviewManager.launchReviewFlow(activity, request.result)
        }
    }
}
