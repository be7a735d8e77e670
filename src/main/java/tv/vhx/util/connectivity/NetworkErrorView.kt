package tv.vhx.util.connectivity

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import tv.vhx.R
import tv.vhx.extension.fadeIn
import tv.vhx.extension.onClick

/**
 * "No connection" with a retry button, which turns into a spinner while a retry runs. Either laid
 * out in a layout, or laid over a container's content with [showOnContainer].
 */
class NetworkErrorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val retryButton: Button
    private val progress: ProgressBar
    private var overlayContainer: ViewGroup? = null

    init {
        inflate(context, R.layout.view_network_error, this)
        retryButton = findViewById(R.id.network_error_retry_button)
        progress = findViewById(R.id.network_error_progress)
        // Taps on the overlay never reach the content below it.
        isClickable = true
    }

    /**
     * Fades in over the whole of [container], on top of its other children.
     */
    fun showOnContainer(container: ViewGroup) {
        overlayContainer = container
        // Alpha is 0 before the view is added, so it never appears at full opacity ahead of the
        // fade.
        alpha = 0f
        // Added last, so it draws above the container's other children.
        container.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        fadeIn()
    }

    fun setOnRetryButtonListener(listener: () -> Unit) {
        retryButton.onClick { listener() }
    }

    fun startLoading() {
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift.
        retryButton.visibility = View.INVISIBLE
        progress.visibility = View.VISIBLE
    }

    fun stopLoading() {
        progress.visibility = View.GONE
        retryButton.visibility = View.VISIBLE
    }

    /**
     * Hides the view, fading it out when [animated] and on screen; an overlay is also taken off its
     * container.
     */
    fun dismiss(animated: Boolean = true) {
        stopLoading()
        // The container is taken and cleared now; the end action removes the view from this one.
        val container = overlayContainer
        overlayContainer = null
        val hide = Runnable {
            visibility = View.GONE
            container?.removeView(this)
        }
        // A detached view is hidden at once with no animation.
        if (animated && isAttachedToWindow) {
            animate().alpha(0f)
                .setDuration(resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
                .withEndAction(hide)
        } else {
            hide.run()
        }
    }
}
