package tv.vhx.ui.subscription

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.fragment.app.Fragment
import tv.vhx.R
import tv.vhx.VHXApplication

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
        view.isClickable = false
        view.postDelayed({ view.isClickable = true }, delayMillis)
        try {
            fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            VHXApplication.showToast(R.string.general_no_browser_error)
        }
    }
}
