/*
 * The search page that a Leanback BrowseSupportFragment hosts as its main fragment, reached
 * through the adapter from getMainFragmentAdapter. Results appear in a child RowsSupportFragment
 * backed by rowsAdapter. Each edit in the search bar goes to model.search. While the view is at
 * least STARTED, the model's state is collected by SearchStateCollector, which receives both the
 * adapter and this fragment. Card clicks are routed with ItemRouter under the SEARCH screen.
 */
package tv.vhx.tv.home.search

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRowPresenter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.databinding.FragmentTvSearchBinding
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.OnCardItemViewClickedListener
import tv.vhx.tv.home.NoScaleMainFragmentAdapter

/**
 * The TV search page: a search bar over the results' rows; no match shows the no-results text,
 * a failure the error screen with its retry.
 */
class TvSearchFragment : Fragment(), BrowseSupportFragment.MainFragmentAdapterProvider {

    internal val model: TvSearchViewModel by viewModels()

    private var _binding: FragmentTvSearchBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView. Reading it outside that span throws,
     * which is why onKeyDown reads _binding directly.
     */
    internal val binding: FragmentTvSearchBinding
        get() = _binding!!

    private val fragmentAdapter by lazy { NoScaleMainFragmentAdapter(this) }
    /**
     * This is a field of the fragment rather than of its view, so it outlives onDestroyView and is
     * reused when the view is created again.
     */
    private val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())

    /**
     * The child is looked up afresh on each read, and the cast throws if the container holds
     * anything other than a RowsSupportFragment.
     */
    private val resultsFragment: RowsSupportFragment
        get() = childFragmentManager.findFragmentById(binding.resultsContainer.id) as RowsSupportFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentTvSearchBinding.inflate(inflater, container, false).also { _binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After a restore, the child fragment manager already holds the restored results fragment,
        // so one is added only when none exists. commitNow makes it findable by the lines that
        // follow.
        if (childFragmentManager.findFragmentById(binding.resultsContainer.id) == null) {
            childFragmentManager.beginTransaction()
                .replace(binding.resultsContainer.id, RowsSupportFragment())
                .commitNow()
        }
        resultsFragment.adapter = rowsAdapter
        resultsFragment.onItemViewClickedListener = object : OnCardItemViewClickedListener() {
            // The activity is read at click time, so the listener never holds on to an activity
            // that has been detached.
            override var navigationController: NavigationController? = null
                get() = activity as? NavigationController

            override var itemRouter: ItemRouter? = ItemRouter(Screen.SEARCH)
        }
        binding.searchBar.onQueryChanged = model::search

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops below STARTED and starts again on return. A StateFlow then hands
            // the current state to the new collector straight away.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                model.state.collect(SearchStateCollector(rowsAdapter, this@TvSearchFragment))
            }
        }
        // Tells the browse host that this main fragment's view is ready.
        fragmentAdapter.fragmentHost.notifyViewCreated(fragmentAdapter)
        AnalyticsClient.sendScreenEvent(Screen.SEARCH)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> = fragmentAdapter

    /**
     * Hiding the bar does not change focusability, but showing it sets FOCUS_AFTER_DESCENDANTS on
     * both the bar and the results so their children can take focus again.
     */
    fun setSearchBarVisible(visible: Boolean) {
        binding.searchBar.isVisible = visible
        if (visible) {
            binding.searchBar.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            binding.resultsContainer.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
    }

    /**
     * Down from the search bar goes to the results, when there are any. Returns whether the key was
     * used.
     */
    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val binding = _binding ?: return false
        // The key is used only when it is D-pad down, the search bar holds focus and at least one
        // row is present. With zero rows, focus stays where it is.
        if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN || !binding.searchBar.hasFocus() || rowsAdapter.size() == 0) return false
        return binding.resultsContainer.requestFocus()
    }
}
