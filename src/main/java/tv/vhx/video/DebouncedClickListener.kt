package tv.vhx.video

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
        if (!view.isClickable) return
        view.isClickable = false
        view.postDelayed(reenable, timeoutMillis)
        action()
    }
}
