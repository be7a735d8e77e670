package tv.vhx.tv.home

import android.os.Bundle
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.PageRow
import tv.vhx.R
import tv.vhx.tv.home.explore.TvBrowseFragment
import tv.vhx.tv.home.library.TvLibraryFragment
import tv.vhx.tv.home.library.TvLibraryViewModel
import tv.vhx.tv.home.purchases.TvPurchasesFragment
import tv.vhx.tv.home.search.TvSearchFragment
import tv.vhx.tv.home.settings.TvSettingsFragment
import tv.vhx.util.Branded

/**
 * The TV home: Leanback headers (home, search, library, purchases, settings) beside the page of
 * the selected one.
 */
class TvHomeFragment : BrowseSupportFragment() {

    /**
     * Ids are header ids and also the headers' positions, because entries are added in this order.
     */
    enum class Tab(val id: Long, @StringRes val title: Int) {
        HOME(0, R.string.tv_home_tab_home_text),
        SEARCH(1, R.string.tv_home_tab_search_text),
        LIBRARY(2, R.string.tv_home_tab_library_text),
        PURCHASES(3, R.string.general_your_purchases_title_text),
        SETTINGS(4, R.string.settings_title_text),
    }

    private val libraryViewModel: TvLibraryViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = Branded.appName
        headersState = HEADERS_ENABLED
        // The activity brings the headers back on back itself, without a back stack entry.
        isHeadersTransitionOnBackEnabled = false
        brandColor = ContextCompat.getColor(requireContext(), R.color.tv_headers_background_color)
        // Every header is a PageRow, so this factory makes every page.
        mainFragmentRegistry.registerFragment(PageRow::class.java, PageFragmentFactory())
        adapter = ArrayObjectAdapter(ListRowPresenter()).apply {
            Tab.entries.forEach { tab -> add(PageRow(HeaderItem(tab.id, getString(tab.title)))) }
        }
    }

    /**
     * Back from a screen over the home: the pages that show the user's state show it again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Only being shown again needs work. Hiding needs none.
        if (hidden) return
        (mainFragment as? TvSettingsFragment)?.showOptions()
        // Other pages keep what they already show.
        if (mainFragment is TvLibraryFragment) libraryViewModel.refresh()
    }

    /**
     * Selects the header of [tabId]; its position, or -1 when there is none.
     */
    fun setSelectedTab(tabId: Long): Int {
        // The position is the index in Tab.entries, which is the order the headers were added in.
        // An unknown id leaves the selection unchanged.
        val position = Tab.entries.indexOfFirst { it.id == tabId }
        if (position >= 0) selectedPosition = position
        return position
    }

    private class PageFragmentFactory : FragmentFactory<Fragment>() {
        /**
         * Only PageRows are registered with this factory, so the cast holds. HOME, and any id not
         * listed, gets the browse page.
         */
        override fun createFragment(row: Any?): Fragment = when ((row as PageRow).headerItem.id) {
            Tab.SEARCH.id -> TvSearchFragment()
            Tab.LIBRARY.id -> TvLibraryFragment()
            Tab.PURCHASES.id -> TvPurchasesFragment()
            Tab.SETTINGS.id -> TvSettingsFragment()
            else -> TvBrowseFragment()
        }
    }
}
