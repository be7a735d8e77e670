/*
 * Leanback error screen whose retry button shows a spinner and runs an action set by the owner.
 * The owner calls stopLoading when that action ends.
 */
package tv.vhx.tv

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.leanback.app.ErrorSupportFragment
import androidx.leanback.app.ProgressBarManager
import tv.vhx.R

/**
 * Tells that the content could not be loaded, with a retry button; retrying shows the spinner
 * until [stopLoading].
 */
class TvErrorFragment : ErrorSupportFragment() {

    /**
     * Set by the owner. If it is unset, retrying only shows the spinner.
     */
    private var retryAction: (() -> Unit)? = null
    private val progressBarManager = ProgressBarManager()

    fun setRetryAction(action: () -> Unit) {
        retryAction = action
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        message = getString(R.string.general_errors_connection_issue_message_error)
        buttonText = getString(R.string.general_retry_button)
        buttonClickListener = View.OnClickListener {
            progressBarManager.show()
            retryAction?.invoke()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The spinner is shown over this fragment's own root view.
        progressBarManager.setRootView(view as ViewGroup)
        // A delay of zero shows the spinner as soon as retry is tapped.
        progressBarManager.initialDelay = 0
    }

    fun stopLoading() {
        progressBarManager.hide()
    }
}
