/*
 * Renders the TV home rows from the activity-scoped TvBrowseViewModel. While the view is started,
 * each state is mapped to ListRows and set on rowsAdapter with ListRowDiffCallback, so unchanged
 * rows are kept, and a state with an error shows a toast. Cards open through an
 * OnCardItemViewClickedListener that routes with Screen.NONE and navigates through the hosting
 * activity.
 */
package tv.vhx.tv.home.explore

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import tv.vhx.tv.details.data.cardRow
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.thumbnailTypeOrDefault
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.ListRowDiffCallback
import tv.vhx.tv.OnCardItemViewClickedListener
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.ui.item.ContextParent

/**
 * The home page of the TV: [TvBrowseViewModel]'s rows as rows of cards; a card opens its item.
 */
class TvBrowseFragment : RowsSupportFragment() {

    /**
     * Scoped to the activity, so the loaded rows outlive this fragment when the home switches
     * pages.
     */
    private val model: TvBrowseViewModel by activityViewModels()
    private val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = rowsAdapter
        onItemViewClickedListener = object : OnCardItemViewClickedListener() {
            // The getter reads activity on each call, so it is null while detached or when the
            // activity is not a NavigationController.
            override var navigationController: NavigationController? = null
                get() = activity as? NavigationController

            override var itemRouter: ItemRouter? = ItemRouter(Screen.NONE)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The StateFlow replays its current value on each restart, so an error still held
                // shows the toast again every time the view starts.
                model.state.collect { state ->
                    rowsAdapter.setItems(state.rows.map(::listRow), ListRowDiffCallback)
                    if (state.error != null) VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
                }
            }
        }
    }

    private fun listRow(row: TvBrowseViewModel.Row): ListRow {
        val collection = row.collection
        // ContextParent.from can return null, in which case the item total is not set; otherwise
        // the parent carries the collection's full item count, not only the cards shown.
        val parent = ContextParent.from(collection)?.apply { itemsTotal = collection.itemsCount }
        // The card presenter is configured with the collection's thumbnail type, so each row can
        // use its own card shape.
        return cardRow(HeaderItem(collection.id, collection.title), row.items, parent,
            CardPresenter.getInstance(CardPresenter.Config(collection.thumbnailTypeOrDefault)))
    }
}
