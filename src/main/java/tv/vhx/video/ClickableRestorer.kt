package tv.vhx.video

import android.view.View

/**
 * Makes [view] clickable again, once a delay that kept it from taking repeated taps has passed.
 */
class ClickableRestorer(private val view: View) : Runnable {
    override fun run() {
        // The view is held strongly until this runs.
        view.isClickable = true
    }
}
