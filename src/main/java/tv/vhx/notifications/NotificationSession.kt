package tv.vhx.notifications

/**
 * One showing of a prompt in the Browse notification row; [finish] ends it once, whoever calls it.
 */
class NotificationSession(private val onFinished: () -> Unit) {

    var isFinished: Boolean = false
        private set

    fun finish() {
        // Later calls return here, so onFinished runs at most once, even when both buttons are
        // tapped.
        if (isFinished) return
        isFinished = true
        onFinished()
    }
}
