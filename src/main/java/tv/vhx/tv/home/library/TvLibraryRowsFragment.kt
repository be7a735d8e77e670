/*
 * Renders the library rows from the activity-scoped TvLibraryViewModel, the same instance that
 * TvHomeFragment refreshes when the home shows again. While the view is started, it collects
 * screenState and sets its listRows on the adapter with ListRowDiffCallback. Cards open through an
 * OnCardItemViewClickedListener that routes with Screen.MY_LIST and navigates through the hosting
 * activity.
 */
package tv.vhx.tv.home.library

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRowPresenter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import tv.vhx.api.analytics.Screen
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.ListRowDiffCallback
import tv.vhx.tv.OnCardItemViewClickedListener

/**
 * The library's rows, as [TvLibraryViewModel] holds them; a card opens its item.
 */
class TvLibraryRowsFragment : RowsSupportFragment() {

    /**
     * Shared with TvHomeFragment through the activity, so a refresh started there reaches these
     * rows.
     */
    private val model: TvLibraryViewModel by activityViewModels()
    private val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = rowsAdapter
        onItemViewClickedListener = object : OnCardItemViewClickedListener() {
            // The getter reads activity on each call, so it is null while detached or when the
            // activity is not a NavigationController.
            override var navigationController: NavigationController? = null
                get() = activity as? NavigationController

            override var itemRouter: ItemRouter? = ItemRouter(Screen.MY_LIST)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                model.screenState.collect { state ->
                    if (!state.isLoading && state.error == null) rowsAdapter.setItems(state.listRows, ListRowDiffCallback)
                }
            }
        }
    }
}
