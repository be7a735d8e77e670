package tv.vhx.video

import android.os.Handler
import android.os.Looper
import android.view.View

/**
 * Runs [action] on a click, then keeps [view] unclickable for [timeoutMillis], so repeated taps
 * within that time trigger the action once.
 */
class DebouncedClickListener(
    private val view: View,
    private val timeoutMillis: Long,
    private val action: () -> Unit
) : View.OnClickListener {

    private val reenable = Runnable { view.isClickable = true }

    override fun onClick(clicked: View) {
        // A tap while the view is unclickable is dropped, so only the delayed re-enable lets the
        // next tap through.
        if (!view.isClickable) return
        view.isClickable = false
        // A handler of its own, since a view's own queue waits while the view is detached.
        mainHandler.postDelayed(reenable, timeoutMillis)
        // The action runs after the view is disabled, so a click it causes on the same view is
        // ignored.
        action()
    }

    private companion object {
        val mainHandler = Handler(Looper.getMainLooper())
    }
}
