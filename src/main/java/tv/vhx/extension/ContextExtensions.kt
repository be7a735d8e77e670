package tv.vhx.extension

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * The activity behind [context], unwrapping context wrappers; null when there is none.
 */
tailrec fun getAsActivity(context: Context?): Activity? = when (context) {
    is Activity -> context
    is ContextWrapper -> getAsActivity(context.baseContext)
    else -> null
}

/**
 * Gives [activity] the theme the user chose, light or the default dark; call before its views are
 * made.
 */
fun applyTheme(activity: Activity) {
    // R.style.AppTheme, the dark default, is used whenever useLightTheme is false.
    activity.setTheme(if (VHXApplication.preferences.useLightTheme) R.style.AppTheme_Light else R.style.AppTheme)
}
