/*
 * render sets the text, the colors and the pressability from a State. It makes a new rounded
 * background on every call. The style chooses the fill, the stroke and the text color. The Info
 * style also turns off clicks and focus.
 */
package tv.vhx.ui.item.action

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import tv.vhx.R
import tv.vhx.ui.StatefulView

/**
 * The button of a [CallToAction]: the primary one filled, the others outlined, an information
 * (as a pre-order) shown as plain text that cannot be pressed.
 */
class CallToActionButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatButton(context, attrs), StatefulView<CallToActionButton.State> {

    enum class Style { Primary, Secondary, Info }

    /**
     * onPressed is part of the data class equality, and CTADiffCallback compares whole States by
     * that equality.
     */
    data class State(val callToAction: CallToAction, val style: Style, val onPressed: (CallToAction) -> Unit) {
        companion object {
            fun from(callToAction: CallToAction, style: Style, onPressed: (CallToAction) -> Unit) = State(callToAction, style, onPressed)
        }
    }

    init {
        // The title shows as written in its string resource, not in capitals.
        isAllCaps = false
    }

    override fun render(state: State) {
        text = context.getString(state.callToAction.title)

        val accentColor = ContextCompat.getColor(context, R.color.call_to_action_accent)
        // A new drawable on each render keeps a stroke from an earlier Secondary render off a
        // Primary or Info button.
        val background = GradientDrawable().apply {
            cornerRadius = resources.getDimension(R.dimen.call_to_action_corner_radius)
        }
        when (state.style) {
            Style.Primary -> {
                background.setColor(accentColor)
                setTextColor(ContextCompat.getColor(context, R.color.call_to_action_primary_text))
            }
            Style.Secondary -> {
                background.setColor(Color.TRANSPARENT)
                // Only Secondary gets an outline, drawn in the accent color.
                background.setStroke(resources.getDimensionPixelSize(R.dimen.call_to_action_stroke_width), accentColor)
                setTextColor(accentColor)
            }
            Style.Info -> {
                background.setColor(Color.TRANSPARENT)
                setTextColor(ContextCompat.getColor(context, R.color.call_to_action_info_text))
            }
        }
        this.background = background

        // An Info button is neither clickable nor focusable, and its listener is cleared, so a
        // handler from an earlier render cannot remain.
        val isPressable = state.style != Style.Info
        isClickable = isPressable
        isFocusable = isPressable
        setOnClickListener(if (isPressable) { _ -> state.onPressed(state.callToAction) } else null)
    }
}
