package tv.vhx.tv.details

import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.leanback.widget.BrowseFrameLayout
import androidx.leanback.widget.TitleHelper

class CustomTitleHelper(root: ViewGroup, titleView: View) : TitleHelper(root, titleView) {
    /**
     * Moving up from anything but the title view returns null so the default focus search decides.
     * When the title view holds focus, moving down or toward the layout's end goes to the scene
     * root.
     */
    private val focusSearchListener: BrowseFrameLayout.OnFocusSearchListener =
        BrowseFrameLayout.OnFocusSearchListener { focused: View, direction: Int ->
            // Moving up from anywhere but the title view is left to the default focus search.
            // When the title view has focus, moving down or toward the end goes to the scene root.
            if (focused !== titleView && direction == View.FOCUS_UP) {
                return@OnFocusSearchListener null
            }
            // The end direction follows layout direction: left under RTL, otherwise right.
            val endDirection =
                if (ViewCompat.getLayoutDirection(focused) == View.LAYOUT_DIRECTION_RTL) View.FOCUS_LEFT else View.FOCUS_RIGHT
            titleView?.let {
                if (it.hasFocus() && (direction == View.FOCUS_DOWN || direction == endDirection)) {
                    return@OnFocusSearchListener sceneRoot
                }
            }
            null
        }

    override fun getOnFocusSearchListener(): BrowseFrameLayout.OnFocusSearchListener = focusSearchListener
}
