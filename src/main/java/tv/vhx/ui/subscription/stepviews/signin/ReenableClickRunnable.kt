/*
 * Run after a delay to give a click-disabled view its clicks back.
 */
package tv.vhx.ui.subscription.stepviews.signin

import android.view.View

/**
 * Makes [view] clickable again.
 */
class ReenableClickRunnable(private val view: View) : Runnable {
    override fun run() {
        view.isClickable = true
    }
}
