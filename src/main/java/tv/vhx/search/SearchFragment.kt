/*
 * Feeds the typed query and the selected filters into SearchViewModel and shows its paged results,
 * with a load-state footer and a no-results message. The text field, filter dialogs and
 * selected-filters line all write to the model, and the view collects results and selections only
 * while it is at least started. model.filters() decides whether the filters button shows. Picking
 * a filter loads its options in a coroutine and opens a multi-choice dialog whose OK replaces that
 * filter's selection. A selected result is routed through ItemRouter, and its options button opens
 * the item actions dialog.
 */
package tv.vhx.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.paging.LoadState
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.controllers.ItemActionsController
import tv.vhx.extension.onClick
import tv.vhx.routing.ItemRouter
import tv.vhx.ui.ItemActionsDialog.Companion.showActionsDialog
import tv.vhx.ui.item.listing.ItemsListAction
import tv.vhx.ui.item.listing.ItemsPagingAdapter
import tv.vhx.ui.item.listing.toListItemPagingData
import tv.vhx.util.SafeLinearLayoutManager
import tv.vhx.util.adapters.pagination.DefaultLoadStateAdapter

/**
 * The Search tab: collections and videos matching the typed query, narrowed by the site's search
 * filters. Nothing is listed while the query is blank; a query with no match says so.
 */
class SearchFragment : BaseFragment() {

    private val model: SearchViewModel by viewModels()

    /**
     * The controller is given a lambda that always returns SEARCH as the screen, and is destroyed
     * in onDestroy.
     */
    private val itemActionsController = ItemActionsController { Screen.SEARCH }

    /**
     * Cleared rather than disposed in onDestroyView, so a view created later can add new
     * subscriptions to it.
     */
    private val disposables = CompositeDisposable()

    /**
     * Created with the fragment, so it outlives views; each new view attaches it to its own list.
     */
    private val adapter = ItemsPagingAdapter { action -> onListAction(action) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val queryInput = view.findViewById<EditText>(R.id.search_query_input)
        val filtersButton = view.findViewById<TextView>(R.id.search_filters_button)
        val selectedFiltersText = view.findViewById<TextView>(R.id.search_selected_filters_text)
        val noResultsText = view.findViewById<TextView>(R.id.search_no_results_text)

        view.findViewById<RecyclerView>(R.id.search_results_list).apply {
            layoutManager = SafeLinearLayoutManager(context)
            adapter = this@SearchFragment.adapter.withLoadStateFooter(DefaultLoadStateAdapter())
        }
        // Every edit, including clearing the field, sends the full text. A null editable becomes
        // an empty query.
        queryInput.doAfterTextChanged { model.setQuery(it?.toString().orEmpty()) }
        filtersButton.onClick { showFilters() }
        // Tapping the selected-filters line clears every filter at once.
        selectedFiltersText.onClick { model.clearFilters() }

        adapter.addLoadStateListener { loadStates ->
            val hasQuery = queryInput.text.isNotBlank()
            // Shown only when the query is not blank, the refresh finished without error, and the
            // list is empty. A blank query or a failed refresh leaves it hidden.
            noResultsText.visibility =
                if (hasQuery && loadStates.refresh is LoadState.NotLoading && adapter.itemCount == 0) View.VISIBLE else View.GONE
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // collectLatest drops an unfinished submit when new results arrive. The nested
                // launch lets the selections below be collected at the same time.
                launch { model.results.collectLatest { adapter.submitData(it.toListItemPagingData(parent = null)) } }
                model.selectedFilters.collect { selected ->
                    val options = selected.values.flatten().mapNotNull { it.title ?: it.value }
                    selectedFiltersText.visibility = if (options.isEmpty()) View.GONE else View.VISIBLE
                    selectedFiltersText.text = getString(R.string.search_selected_filters_text, options.joinToString(", "))
                }
            }
        }

        // The button stays hidden when loading fails or the site has no filters.
        model.filters()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = { filtersButton.visibility = View.GONE }, onSuccess = { filters ->
                filtersButton.visibility = if (filters.isEmpty()) View.GONE else View.VISIBLE
            })
            .addTo(disposables)
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    /**
     * The controller lives as long as the fragment, not the view, so it is released here.
     */
    override fun onDestroy() {
        itemActionsController.destroy()
        super.onDestroy()
    }

    /** Lists the filters; picking one lists its options to select. */
    private fun showFilters() {
        // Filters are fetched again on every tap. An error or a detached fragment shows no dialog.
        model.filters()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = {}, onSuccess = { filters ->
                val context = context ?: return@subscribeBy
                AlertDialog.Builder(context)
                    .setTitle(R.string.search_filters_button)
                    .setItems(filters.map { it.title ?: it.key }.toTypedArray()) { _, which -> showFilterOptions(filters[which]) }
                    .setNegativeButton(R.string.general_cancel_button, null)
                    .show()
            })
            .addTo(disposables)
    }

    private fun showFilterOptions(filter: SearchFilter) {
        viewLifecycleOwner.lifecycleScope.launch {
            // A failed options fetch shows no dialog.
            val options = runCatching { model.filterOptions(filter) }.getOrNull() ?: return@launch
            val context = context ?: return@launch
            // Starts from a copy of this filter's current selection, so checking boxes edits only
            // the copy. Cancel leaves the model untouched, and OK hands over the whole set.
            // Options compare as data classes, so an option is pre-checked only when both its
            // value and title match.
            val selected = model.selectedFilters.value[filter].orEmpty().toMutableSet()
            AlertDialog.Builder(context)
                .setTitle(filter.title ?: filter.key)
                .setMultiChoiceItems(
                    options.map { it.title ?: it.value }.toTypedArray(),
                    options.map { it in selected }.toBooleanArray()
                ) { _, which, checked -> if (checked) selected += options[which] else selected -= options[which] }
                .setPositiveButton(R.string.general_ok_button) { _, _ -> model.selectFilterOptions(filter, selected) }
                .setNegativeButton(R.string.general_cancel_button, null)
                .show()
        }
    }

    private fun onListAction(action: ItemsListAction) {
        // Only item actions are handled. Any other list action is ignored, as is any action after
        // the fragment detaches.
        val listItemAction = (action as? ItemsListAction.ListItemAction)?.listItemAction ?: return
        val context = context ?: return
        when (listItemAction) {
            is VHXListItemHolder.ListItemAction.Selected -> ItemRouter(Screen.SEARCH).route(context, listItemAction.itemContext)
            is VHXListItemHolder.ListItemAction.OptionsSelected -> context.showActionsDialog(itemActionsController, listItemAction.itemContext)
        }
    }
}
