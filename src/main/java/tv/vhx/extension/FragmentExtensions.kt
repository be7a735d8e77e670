package tv.vhx.extension

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * A lookup of the view [id] in the fragment's current view, done again whenever the fragment gets
 * a new view; null while there is no view or no such child.
 */
fun <T : View> Fragment.lazyBind(@IdRes id: Int): ReadOnlyProperty<Any?, T?> = object : ReadOnlyProperty<Any?, T?> {
    // Kept per property, so each lazyBind caches its own view.
    private var boundRoot: View? = null
    private var bound: T? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): T? {
        val root = view
        // Compared by identity, so a new view from the fragment triggers a new lookup.
        if (root !== boundRoot) {
            boundRoot = root
            // A null root clears bound, so no view from a destroyed layout is handed out.
            bound = root?.findViewById(id)
        }
        return bound
    }
}

/**
 * Pops the top back stack entry unless the state is already saved, when a pop would throw; the
 * entry then stays.
 */
fun FragmentManager.popBackStackAllowingStateLoss() {
    if (!isStateSaved) {
        popBackStack()
    }
}

/**
 * False when the fragment has no activity.
 */
val Fragment.isInPictureInPictureMode: Boolean
    get() = activity?.isInPictureInPictureMode == true

/**
 * Opens [url] in the browser; says so where there is none.
 */
fun Fragment.openInBrowser(url: String) {
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
        VHXApplication.showToast(R.string.general_no_browser_error)
    }
}
