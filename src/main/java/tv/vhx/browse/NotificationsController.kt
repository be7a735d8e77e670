/*
 * Picks which notification, if any, fills the notification row, with an app update session taking
 * priority over an app review session.
 */
package tv.vhx.browse

import tv.vhx.notifications.NotificationSession
import tv.vhx.notifications.NotificationViewHolder
import tv.vhx.notifications.review.AppReviewManager
import tv.vhx.notifications.update.UpdateAppVersionManager

class NotificationsController(private val onFinished: () -> Unit) {

    data class NotificationRowSession(
            val start: (visibleViewHolder: NotificationViewHolder) -> NotificationSession
    )

    fun getNotificationSessionRow(): NotificationRowSession? {
        /**
         * No session starts here; the returned row starts it later with the visible holder and
         * onFinished. Null means neither manager wants a session.
         */
        val start: (NotificationViewHolder, () -> Unit) -> NotificationSession = when {
            UpdateAppVersionManager.shouldStartSession -> UpdateAppVersionManager::startSession
            AppReviewManager.shouldStartSession -> AppReviewManager::startSession
            else -> return null
        }
        return NotificationRowSession { start(it, onFinished) }
    }
}
