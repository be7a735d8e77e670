/*
 * Keeps exactly one child screen in the library fragment's container, chosen from each screen
 * state. A loading state with no error empties the container. An error shows the error screen with
 * its loading stopped. An empty row list shows the empty screen, and any other state shows the
 * rows screen.
 */
package tv.vhx.tv.home.library

import androidx.fragment.app.Fragment

internal class LibraryStateRenderer(private val fragment: TvLibraryFragment) {
    fun render(state: TvLibraryViewModel.TvLibraryScreenState) {
        if (state.isLoading && state.error == null) {
            // A NullPointerException, such as when the container already holds no fragment, is
            // caught and ignored.
            try {
                fragment.childFragmentManager.beginTransaction()
                    .remove(fragment.binding.fragmentContainer.getFragment())
                    .commit()
            } catch (ignore: NullPointerException) { }
        } else {
            val newFragment: Fragment = if (state.error != null) {
                fragment.errorFragment.apply { stopLoading() }
            } else {
                if (state.listRows.isEmpty())
                    fragment.emptyFragment
                else
                    fragment.rowsFragment
            }
            fragment.childFragmentManager.beginTransaction()
                .replace(fragment.binding.fragmentContainer.id, newFragment)
                .setReorderingAllowed(true)
                .commit()
        }
    }
}
