package tv.vhx.extension

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * The activity behind [context], unwrapping context wrappers; null when there is none.
 */
tailrec fun getAsActivity(context: Context?): Activity? = when (context) {
    is Activity -> context
    is ContextWrapper -> getAsActivity(context.baseContext)
    else -> null
}
