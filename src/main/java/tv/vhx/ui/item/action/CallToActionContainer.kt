/*
 * Keeps one CallToActionButton per button state, stacked vertically, reusing the buttons already
 * present and adding or removing only the difference at the end before giving each button its
 * state by position.
 */
package tv.vhx.ui.item.action

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import tv.vhx.R
import tv.vhx.ui.StatefulView

/**
 * The call to action buttons of an item's details, one under the other.
 */
class CallToActionContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs), StatefulView<CallToActionContainer.State> {

    data class State(val buttons: List<CallToActionButton.State>)

    init {
        orientation = VERTICAL
    }

    override fun render(state: State) {
        // Surplus buttons go from the end, so shrinking from three states to one keeps the first
        // button and removes the other two.
        while (childCount > state.buttons.size) removeViewAt(childCount - 1)
        while (childCount < state.buttons.size) {
            val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                if (childCount > 0) topMargin = resources.getDimensionPixelSize(R.dimen.call_to_action_spacing)
            }
            addView(CallToActionButton(context), params)
        }
        state.buttons.forEachIndexed { index, buttonState -> (getChildAt(index) as CallToActionButton).setState(buttonState) }
    }
}
