package tv.vhx.tv.home.library

import androidx.fragment.app.Fragment

/**
 * Navigates to [targetFragment] through the hosting home activity, if there is one.
 */
internal class NavigateToFragmentAction(
    private val fragment: TvLibraryEmptyFragment,
    private val targetFragment: Fragment
) {
    /**
     * Does nothing when the fragment is not hosted by the home activity, so callers need no null
     * check.
     */
    operator fun invoke() {
        fragment.tvHomeActivity
            ?.navigateToFragment(targetFragment)
    }
}
