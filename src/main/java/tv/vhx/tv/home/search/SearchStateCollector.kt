/*
 * Renders each SearchViewState from a collected flow onto the search fragment's UI. For every
 * state it diffs the rows into the adapter, toggles the empty message and spinner, then either
 * shows an error fragment with a retry action or removes any error fragment.
 */
package tv.vhx.tv.home.search

import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.ArrayObjectAdapter
import kotlinx.coroutines.flow.FlowCollector
import tv.vhx.R
import tv.vhx.extension.removeErrorFragment
import tv.vhx.extension.showErrorFragment
import tv.vhx.tv.ListRowDiffCallback
import tv.vhx.tv.TvErrorFragment

internal class SearchStateCollector(
    private val adapter: ArrayObjectAdapter,
    private val searchFragment: TvSearchFragment
) : FlowCollector<TvSearchViewModel.SearchViewState> {

    override suspend fun emit(state: TvSearchViewModel.SearchViewState) {
        // ListRowDiffCallback lets setItems apply only the changed rows instead of replacing the
        // whole list.
        adapter.setItems(state.listRows, ListRowDiffCallback)

        searchFragment.binding.emptyLayout.root.visibility = if (state.showEmptyMessage) {
            View.VISIBLE
        } else {
            View.GONE
        }

        searchFragment.binding.spinner.root.visibility = if (!state.showLoading) {
            View.GONE
        } else {
            View.VISIBLE
        }

        // The search bar is hidden exactly while the error state is shown.
        searchFragment.setSearchBarVisible(!state.showError)
        if (state.showError) {
            // The retry lambda re-runs the search, then removes the first TvErrorFragment found
            // among the child fragments.
            searchFragment.showErrorFragment(R.id.errorContainer) {
                searchFragment.model.retry()
                searchFragment.childFragmentManager.fragments.find { it is TvErrorFragment }?.let {
                    (it as? TvErrorFragment)?.let { errorFragment ->
                        searchFragment.removeErrorFragment(errorFragment)
                    }
                }
            }

            // While the error shows, the keyboard is dismissed and both containers block focus for
            // their descendants.
            searchFragment.binding.searchBar.hideNativeKeyboard()
            searchFragment.binding.resultsContainer.descendantFocusability =
                ViewGroup.FOCUS_BLOCK_DESCENDANTS
            searchFragment.binding.searchBar.descendantFocusability =
                ViewGroup.FOCUS_BLOCK_DESCENDANTS

        } else {
            // This runs on every non-error state, including when no error fragment was shown.
            searchFragment.removeErrorFragment(null)
        }
    }
}
