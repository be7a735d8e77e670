package tv.vhx.extension

import android.view.View
import androidx.annotation.IdRes
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import tv.vhx.tv.TvErrorFragment

/**
 * Shows the error screen over [view] in [containerId] of [fragmentManager], [view] hidden;
 * [retry] runs on its retry button. Nothing happens where there is no such container.
 */
fun Fragment.showErrorMessage(@IdRes containerId: Int, fragmentManager: FragmentManager, view: View, retry: () -> Unit) {
    if (view.rootView.findViewById<View>(containerId) == null) return
    view.isVisible = false
    val shown = fragmentManager.fragments.filterIsInstance<TvErrorFragment>().firstOrNull()
    if (shown != null) {
        shown.setRetryAction(retry)
        shown.stopLoading()
        return
    }
    fragmentManager.beginTransaction()
        .add(containerId, TvErrorFragment().apply { setRetryAction(retry) })
        .commit()
}

/**
 * Takes the error screen of [showErrorMessage] away and shows [view] again.
 */
fun Fragment.removeErrorMessage(fragmentManager: FragmentManager, view: View) {
    view.isVisible = true
    val shown = fragmentManager.fragments.filterIsInstance<TvErrorFragment>()
    if (shown.isEmpty()) return
    fragmentManager.beginTransaction().apply { shown.forEach(::remove) }.commit()
}

/**
 * Shows the error screen in this fragment's [containerId]; [retry] runs on its retry button. One
 * already shown stays, its spinner stopped.
 */
fun Fragment.showErrorFragment(@IdRes containerId: Int, retry: () -> Unit) {
    val shown = childFragmentManager.fragments.filterIsInstance<TvErrorFragment>().firstOrNull()
    if (shown != null) {
        shown.setRetryAction(retry)
        shown.stopLoading()
        return
    }
    childFragmentManager.beginTransaction()
        .replace(containerId, TvErrorFragment().apply { setRetryAction(retry) })
        .commit()
}

/**
 * Takes [errorFragment] away, or, when null, any error screen this fragment shows.
 */
fun Fragment.removeErrorFragment(errorFragment: TvErrorFragment?) {
    val shown = errorFragment?.let(::listOf) ?: childFragmentManager.fragments.filterIsInstance<TvErrorFragment>()
    if (shown.isEmpty()) return
    childFragmentManager.beginTransaction().apply { shown.forEach(::remove) }.commit()
}
