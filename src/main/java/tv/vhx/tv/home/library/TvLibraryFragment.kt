/*
 * Hosts the library tab inside a leanback browse screen. While its view is resumed, it collects
 * the activity-scoped model's screen state and hands each state to LibraryStateRenderer. The
 * renderer swaps one of three lazily created child screens into the container. Opening the view,
 * returning to the tab and tapping retry each ask the model to refresh.
 */
package tv.vhx.tv.home.library

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.leanback.app.BrowseSupportFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.databinding.FragmentTvLibraryBinding
import tv.vhx.tv.TvErrorFragment
import tv.vhx.tv.home.NoScaleMainFragmentAdapter

class TvLibraryFragment : Fragment(R.layout.fragment_tv_library), BrowseSupportFragment.MainFragmentAdapterProvider {

    private val fragmentAdapter: NoScaleMainFragmentAdapter<TvLibraryFragment> by lazy {
        NoScaleMainFragmentAdapter(this)
    }

    private var _binding: FragmentTvLibraryBinding? = null
    internal val binding: FragmentTvLibraryBinding
        get() {
            // Valid only between onViewCreated and onDestroyView; any access outside that window
            // throws.
            return _binding!!
        }

    /**
     * activityViewModels scopes the model to the activity, so its state outlives this fragment's
     * view.
     */
    internal val model: TvLibraryViewModel by activityViewModels()

    internal val errorFragment: TvErrorFragment by lazy {
        // Created once and reused; retry reloads the library through the shared model.
        TvErrorFragment().apply {
            this.setRetryAction(model::refresh)
        }
    }

    internal val emptyFragment: TvLibraryEmptyFragment by lazy {
        TvLibraryEmptyFragment()
    }

    internal val rowsFragment: TvLibraryRowsFragment by lazy {
        TvLibraryRowsFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentTvLibraryBinding.bind(view)
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while the view is resumed and starts again on each resume.
            viewLifecycleOwner.repeatOnLifecycle(state = Lifecycle.State.RESUMED) {
                model.screenState.collectLatest { state ->
                    LibraryStateRenderer(this@TvLibraryFragment).render(state)
                }
            }
        }
        // Tells the browse host that this view is ready.
        fragmentAdapter.fragmentHost.notifyViewCreated(fragmentAdapter)
        model.refresh()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the binding does not outlive the view.
        _binding = null
    }

    override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> {
        return fragmentAdapter
    }

    fun onReturn() {
        try {
            // Refreshes the child only when it is the empty screen; any other child type, or no
            // child while the library loads, is skipped.
            binding.fragmentContainer.getFragment<TvLibraryEmptyFragment?>()?.refresh()
        } catch (ignore: ClassCastException) {
        }
        model.refresh()
    }
}
