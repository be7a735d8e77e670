/*
 * Maps each Tab entry, by its ordinal, to a newly built list page, so page positions and tab
 * titles both follow the enum's declaration order.
 */
package tv.vhx.lists

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import tv.vhx.R
import tv.vhx.lists.mylist.MyListFragment
import tv.vhx.lists.offline.OfflineListFragment

/**
 * The pages of the Lists tab, one per [Tab], in the tab order.
 */
class ListsPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

    enum class Tab(@StringRes val titleRes: Int) {
        MY_LIST(R.string.lists_tab_my_list_title),
        OFFLINE(R.string.lists_tab_offline_title)
    }

    override fun getItemCount(): Int = Tab.values().size

    /**
     * The position is the Tab ordinal, so reordering the enum moves the page and its title
     * together.
     */
    override fun createFragment(position: Int): Fragment = when (Tab.values()[position]) {
        Tab.MY_LIST -> MyListFragment()
        Tab.OFFLINE -> OfflineListFragment()
    }
}
