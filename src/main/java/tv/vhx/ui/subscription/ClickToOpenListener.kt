package tv.vhx.ui.subscription

import android.view.View
import androidx.fragment.app.Fragment
import tv.vhx.extension.openInBrowser
import tv.vhx.ui.subscription.stepviews.signin.ReenableClickRunnable

/**
 * Opens [url] in the browser from [fragment]; [view] takes no clicks for [delayMillis] after each.
 */
class ClickToOpenListener(
    private val view: View,
    private val delayMillis: Long,
    private val fragment: Fragment,
    private val url: String
) : View.OnClickListener {

    override fun onClick(clicked: View) {
        // The view is made unclickable before the browser opens, so a second press during the
        // delay opens no second page.
        view.isClickable = false
        view.postDelayed(ReenableClickRunnable(view), delayMillis)
        fragment.openInBrowser(url)
    }
}
