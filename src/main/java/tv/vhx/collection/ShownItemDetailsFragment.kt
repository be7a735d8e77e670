package tv.vhx.collection

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import tv.vhx.ui.item.ItemContext

/**
 * An item's details screen that loads its item and shows it: the toolbar with its artwork and
 * title, its details, and its list.
 */
abstract class ShownItemDetailsFragment<T : Item> : ItemDetailsFragment<T>() {

    /** Loads the item that [arguments] name. */
    abstract fun load(arguments: Bundle)

    /** Each item shown, once its toolbar and list are set up. */
    protected open fun onItemShown(itemContext: ItemContext<*>) = Unit

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val includeDetailsSection = model.includeDetailsSection
        setupToolbar(includeDetailsSection)
        setupRecyclerViewLayoutManager(view.context, includeDetailsSection)
        setupCollapsingToolBar(includeDetailsSection, binding.collectionThumb, binding.collapsedTitle)
        // Hides the details section when the model leaves it out, and keeps the rest of the view
        // state as it is.
        itemContentViewState.value = itemContentViewState.value.copy(hideDetails = !includeDetailsSection)

        viewLifecycleOwner.lifecycleScope.launch {
            // Collectors run only while the view is STARTED, so the toolbar and list are set up
            // again on each start.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    model.itemContext.filterNotNull().collect {
                        setupToolbarWithItem(it)
                        setupRecyclerViewForItem(it.item, includeDetailsSection)
                        onItemShown(it)
                    }
                }
                launch { model.itemDetailsViewState.collect { itemsDetailsAdapter.state = it } }
                // collectLatest cancels a submit still running when newer paging data arrives.
                launch { model.itemContentFlow.collectLatest { itemsPagingAdapter.submitData(it) } }
            }
        }

        // Loads only when the model holds no item yet, so a view created again with the same model
        // reuses the loaded item instead of fetching it again.
        if (model.itemContext.value == null) {
            load(requireArguments())
        }
    }
}
