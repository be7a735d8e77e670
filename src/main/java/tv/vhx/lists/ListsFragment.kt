package tv.vhx.lists

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.util.AuthenticationObserver

/**
 * The Lists tab: My List and the offline videos, as swipeable pages under tabs. The page shown is
 * told when it comes to the foreground; My List loads again when the user signs in or out.
 */
class ListsFragment : BaseFragment(), AuthenticationObserver {

    private var viewPager: ViewPager2? = null

    /**
     * Falls back to the first tab, My List, before the pager exists.
     */
    val selectedTab: ListsPagerAdapter.Tab
        get() = ListsPagerAdapter.Tab.values()[viewPager?.currentItem ?: 0]

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_lists, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pager = view.findViewById<ViewPager2>(R.id.lists_view_pager)
        // Given this fragment, the adapter keeps its pages in childFragmentManager, where
        // pageFragment looks for them.
        pager.adapter = ListsPagerAdapter(this)
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // A page not created yet is not found and so not told.
                pageFragment(position)?.onEnteredForeground()
            }
        })
        TabLayoutMediator(view.findViewById<TabLayout>(R.id.lists_tab_layout), pager) { tab, position ->
            tab.setText(ListsPagerAdapter.Tab.values()[position].titleRes)
        }.attach()
        // Cleared in onDestroyView, so the fragment does not hold a destroyed view.
        viewPager = pager
    }

    override fun onDestroyView() {
        viewPager = null
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Switching home tabs hides and shows this fragment without selecting a page, so the
        // current page is told here.
        if (!hidden) viewPager?.let { pageFragment(it.currentItem)?.onEnteredForeground() }
    }

    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) {
        // HomeActivity tells this tab even before it was first shown (and added).
        if (isAdded) pageFragment(ListsPagerAdapter.Tab.MY_LIST.ordinal)?.loadContent()
    }

    /** FragmentStateAdapter tags each page "f" + its item id, the position here. */
    private fun pageFragment(position: Int): UserListFragment<*>? =
        childFragmentManager.findFragmentByTag("f$position") as? UserListFragment<*>
}
