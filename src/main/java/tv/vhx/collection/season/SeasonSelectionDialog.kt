/*
 * Shows a series' seasons as a paged list in a rounded bottom sheet and reports the chosen season
 * back through the fragment result API. The from factory stores the series id in the arguments.
 * onViewCreated reads that id, builds a Pager over a Collection content type and collects its flow
 * while the view is started. The list stacks a delayed loading indicator, the season options and
 * an append-state footer, all driven by the items adapter's load-state listener. Picking an option
 * publishes its id and dismisses the dialog.
 */
package tv.vhx.collection.season

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.paging.LoadState
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.cachedIn
import androidx.recyclerview.widget.ConcatAdapter
import kotlinx.coroutines.launch
import kotlinx.parcelize.Parcelize
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.databinding.DialogSeasonChooserBinding
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
import tv.vhx.util.adapters.pagination.DefaultLoadStateAdapter
import tv.vhx.util.adapters.pagination.DelayedLoadStateAdapter
import tv.vhx.util.ui.dialog.RoundedBottomSheetDialogFragment

class SeasonSelectionDialog : RoundedBottomSheetDialogFragment() {
    @Parcelize
    data class SeasonOption(val id: Long, val title: String, val selected: Boolean): Parcelable

    private var _binding: DialogSeasonChooserBinding? = null
    /**
     * Valid only between onCreateCardView and onDestroyView; outside that window the non-null
     * assertion throws.
     */
    private val binding get() = _binding!!

    companion object {
        private const val CONTEXT_PARENT_ID = "SeasonSelectionDialog.ContextParent.Id"
        const val SELECTED_SEASON_ID = "SeasonSelectionDialog.SelectedSeason.Id"

        const val SEASON_SELECTED_RESULT = "SeasonSelectionDialog.Result"
        const val SEASON_SELECTED_ID_KEY = "SeasonSelectionDialog.SeasonSelected.Id"


        /**
         * onViewCreated reads the series id back with requireArguments, so a dialog built without
         * this factory has no arguments and throws there.
         */
        fun from(seriesId: Long, selectedSeasonId: Long = -1): SeasonSelectionDialog {
            val dialog = SeasonSelectionDialog()
            dialog.arguments = Bundle().apply {
                putLong(CONTEXT_PARENT_ID, seriesId)
                putLong(SELECTED_SEASON_ID, selectedSeasonId)
            }

            return dialog
        }

    }

    override fun onCreateCardView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) {
        // Uses an inflater from the container's context when there is a container, falling back to
        // the supplied inflater; attachToRoot is true, so the inflated views go straight into the
        // container.
        _binding = DialogSeasonChooserBinding.inflate(container?.context?.let { ctx -> LayoutInflater.from(ctx) } ?: inflater, container, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val itemsAdapter = SeasonOptionsAdapter(OptionsAdapterCallback(this))
        val loadingAdapter = DelayedLoadStateAdapter(1000)
        val errorAdapter = DefaultLoadStateAdapter()

        // Refresh state drives the top loading indicator and append state drives the bottom
        // footer; an error in either shows a toast.
        itemsAdapter.addLoadStateListener { loadState ->
            loadingAdapter.loadState = loadState.refresh
            errorAdapter.loadState = loadState.append

            if (loadState.append is LoadState.Error || loadState.refresh is LoadState.Error) {
                VHXApplication.showToast(R.string.general_content_load_title_error)

                // Close if the initial load failed
                if (loadState.refresh is LoadState.Error) {
                    dismiss()
                }
            }
        }

        binding.list.adapter = ConcatAdapter(loadingAdapter, itemsAdapter, errorAdapter)

        val seriesId = requireArguments().getLong(CONTEXT_PARENT_ID)
        val contentType = ItemsPagingSourceFactory.ContentType.Collection(seriesId)

        val loaded = Pager(
            PagingConfig(
                pageSize = 0,
                prefetchDistance = 10,
                enablePlaceholders = false
            )
        ) {
            ItemsPagingSourceFactory(contentType).create()
        }
            .flow
            .cachedIn(lifecycleScope)

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs while the view is at least STARTED, is cancelled when it drops below
            // that, and starts again on the next start.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED,SeasonSelectionDialogCollectBlock(this@SeasonSelectionDialog,loaded, itemsAdapter))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the reference so the destroyed view hierarchy is not held; any later binding
        // access throws.
        _binding = null
    }

    fun onSeasonOptionSelected(seasonOption: SeasonOption) {
        // The season id is delivered under SEASON_SELECTED_ID_KEY to whichever listener is
        // registered for SEASON_SELECTED_RESULT.
        setFragmentResult(SEASON_SELECTED_RESULT, bundleOf(SEASON_SELECTED_ID_KEY to seasonOption.id))

        dismiss()
    }
}
