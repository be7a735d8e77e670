/*
 * Shows a playback error overlay with a title and one action button. It fades in after a delay and
 * fades out on hide. The chosen error type sets both texts and is handed to actionPressed when the
 * button is clicked. Showing and hiding are driven by alpha, which starts at 0.
 */
package tv.vhx.video

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.annotation.UiThread
import androidx.core.view.ViewCompat
import androidx.core.view.ViewPropertyAnimatorCompat

import java.util.concurrent.TimeUnit

import tv.vhx.R

class VideoErrorView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    companion object {
        private const val FADE_DURATION = 300L
    }

    enum class ErrorType(@StringRes val titleResId: Int, @StringRes val actionResId: Int) {
        GENERIC(R.string.video_player_playback_generic_message_error, R.string.general_retry_button),
        NETWORK(R.string.general_no_connection_error, R.string.general_retry_button),
        CAST(R.string.video_player_chromecast_cast_error, R.string.general_ok_button),
        /**
         * TIMEOUT shows the same texts as GENERIC but stays a separate value for the click
         * callback.
         */
        TIMEOUT(R.string.video_player_playback_generic_message_error, R.string.general_retry_button),
    }

    private var errorType: ErrorType? = null

    private var fadeInHandler: Handler? = null

    val title: TextView by lazy {
        findViewById<TextView>(R.id.video_error_title)
    }

    val action: Button by lazy {
        findViewById<Button>(R.id.video_error_action)
    }

    var actionPressed: ((ErrorType) -> Unit)? = null

    init {
        inflate(context, R.layout.video_error_layout, this)
        val timeout = TimeUnit.SECONDS.toMillis(1L)
        // Clicks go through DebouncedClickListener with a one-second timeout; with no error type
        // set, a click calls nothing.
        action.setOnClickListener(DebouncedClickListener(action, timeout) {
            errorType?.let { actionPressed?.invoke(it) }
        })
        alpha = 0F
    }

    // A null type keeps the old texts but clears the stored type.
    private fun setErrorType(errorType: ErrorType?) {
        errorType?.let {
            title.setText(it.titleResId)
            action.setText(it.actionResId)
        }
        this.errorType = errorType
    }

    fun showAs(errorType: ErrorType) {
        setErrorType(errorType)
        // Handler() binds to the current thread's Looper, so one is prepared if the thread has
        // none.
        Looper.myLooper() ?: Looper.prepare()
        // The fade starts after a 300 ms delay and then runs for 300 ms, so the view is fully
        // shown about 600 ms after the call.
        fadeInHandler = Handler().also { it.postDelayed({
            alpha(this, 1F)
                .setDuration(FADE_DURATION)
                .withStartAction {
                    visibility = View.VISIBLE
                }
            }, FADE_DURATION
        ) }
    }

    fun hide() {
        // A fade-in still waiting for its delay would show the view again after this hides it
        fadeInHandler?.removeCallbacksAndMessages(null)
        alpha(this, 0F)
            .setDuration(FADE_DURATION)
            .withEndAction {
                visibility = View.INVISIBLE
            }
    }

    override fun isShown(): Boolean {
        // A view that is VISIBLE but fully transparent counts as not shown.
        return alpha > 0F && super.isShown()
    }

    @UiThread
    fun alpha(view: View, value: Float): ViewPropertyAnimatorCompat {
        return ViewCompat.animate(view).alpha(value)
    }
}
