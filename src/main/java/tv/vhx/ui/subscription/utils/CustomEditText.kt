/*
 * An edit text that reports the Back key to an optional callback before the input method handles
 * it, then still passes the event on to the default handling.
 */
package tv.vhx.ui.subscription.utils

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

class CustomEditText
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {
    var onBackPressedCallback: (() -> Unit)? = null

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        if (event != null) {
            // Only ACTION_DOWN fires the callback, so a press calls it once and not again on
            // release.
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK -> {
                        onBackPressedCallback?.invoke()
                    }
                }
            }
        }
        return super.onKeyPreIme(keyCode, event)
    }
}
