package tv.vhx.util

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/**
 * A link inside a text: runs [onClick] when tapped, drawn in the text's link colour and, when
 * [isUnderlined], underlined.
 */
class ClickableTextSpan(private val isUnderlined: Boolean, private val onClick: () -> Unit) : ClickableSpan() {

    override fun onClick(widget: View) = onClick()

    override fun updateDrawState(ds: TextPaint) {
        // super sets the link colour and the underline; the flag below overrides only the
        // underline.
        super.updateDrawState(ds)
        ds.isUnderlineText = isUnderlined
    }
}
