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
    // Looked up from the root view because the container need not lie inside [view]; without it
    // the screen has nowhere to go.
    if (view.rootView.findViewById<View>(containerId) == null) return
    view.isVisible = false
    fragmentManager.showErrorScreen(containerId, retry, replace = false)
}

/**
 * Takes the error screen of [showErrorMessage] away and shows [view] again.
 */
fun Fragment.removeErrorMessage(fragmentManager: FragmentManager, view: View) {
    view.isVisible = true
    // Removes every error screen in [fragmentManager], not only one added by [showErrorMessage].
    fragmentManager.removeErrorScreens(fragmentManager.fragments.filterIsInstance<TvErrorFragment>())
}

/**
 * Shows the error screen in this fragment's [containerId]; [retry] runs on its retry button. One
 * already shown stays, its spinner stopped.
 */
fun Fragment.showErrorFragment(@IdRes containerId: Int, retry: () -> Unit) =
    childFragmentManager.showErrorScreen(containerId, retry, replace = true)

/**
 * Takes [errorFragment] away, or, when null, any error screen this fragment shows.
 */
fun Fragment.removeErrorFragment(errorFragment: TvErrorFragment?) =
    childFragmentManager.removeErrorScreens(errorFragment?.let(::listOf) ?: childFragmentManager.fragments.filterIsInstance<TvErrorFragment>())

/**
 * Gives the error screen already shown [retry] and stops its spinner; else adds one to
 * [containerId], or [replace]s what the container holds.
 */
private fun FragmentManager.showErrorScreen(@IdRes containerId: Int, retry: () -> Unit, replace: Boolean) {
    // At most one error screen is kept: a second call reuses the first instead of stacking
    // another.
    val shown = fragments.filterIsInstance<TvErrorFragment>().firstOrNull()
    if (shown != null) {
        shown.setRetryAction(retry)
        shown.stopLoading()
        return
    }
    val errorFragment = TvErrorFragment().apply { setRetryAction(retry) }
    // Replace drops whatever the container held; add keeps it underneath, which is why
    // [showErrorMessage] hides [view] itself.
    beginTransaction().apply { if (replace) replace(containerId, errorFragment) else add(containerId, errorFragment) }.commit()
}

private fun FragmentManager.removeErrorScreens(shown: List<Fragment>) {
    // Nothing to remove, so no transaction is committed.
    if (shown.isEmpty()) return
    beginTransaction().apply { shown.forEach(::remove) }.commit()
}
