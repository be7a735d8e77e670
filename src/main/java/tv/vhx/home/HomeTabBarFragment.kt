/*
 * Bottom tab bar fragment. onViewCreated labels each tab and routes its clicks to selectTabItem,
 * which records the selection, repaints the tabs and then calls the listener. The selected item
 * and the badged set are fields of the fragment, not of its view. updateTabs redraws every tab
 * from them, so selection and badge changes made before the view exists show once it is created.
 */
package tv.vhx.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import tv.vhx.R
import tv.vhx.util.Branded
import tv.vhx.util.ui.theme.ThemeManager

/**
 * The home screen's bottom tab bar: Browse, Search, Lists and Profile, each with a notification
 * badge. Selecting a tab, by tap or by [selectTabItem], tells the listener.
 */
class HomeTabBarFragment : Fragment() {

    enum class HomeTabBarItem(@IdRes val viewId: Int, @StringRes val labelRes: Int) {
        BROWSE(R.id.tab_browse, R.string.home_tab_browse_text),
        SEARCH(R.id.tab_search, R.string.home_tab_search_text),
        LISTS(R.id.tab_lists, R.string.home_tab_lists_text),
        PROFILE(R.id.tab_profile, R.string.home_tab_profile_text);

        companion object {
            /**
             * Matches the enum constant's exact name, case-sensitive, and gives null for an
             * unknown name. For example, "SEARCH" finds SEARCH but "search" finds nothing.
             */
            fun findByName(name: String): HomeTabBarItem? = entries.firstOrNull { it.name == name }
        }
    }

    private var onTabSelectedListener: ((HomeTabBarItem) -> Unit)? = null
    /**
     * A set, so showing a badge twice keeps one entry and a single hide clears it.
     */
    private val badgedItems = mutableSetOf<HomeTabBarItem>()

    var selectedTabItem: HomeTabBarItem? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home_tab_bar, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        HomeTabBarItem.entries.forEach { item ->
            val tab = view.findViewById<View>(item.viewId)
            tab.findViewById<TextView>(R.id.tab_label).setText(item.labelRes)
            tab.setOnClickListener { selectTabItem(item) }
        }
        updateTabs()
    }

    fun setOnTabSelectedListener(listener: (HomeTabBarItem) -> Unit) {
        onTabSelectedListener = listener
    }

    /**
     * Marks [item] selected and tells the listener, also when it already was (the listener then
     * takes the tab back to its first screen).
     */
    fun selectTabItem(item: HomeTabBarItem) {
        // State is updated and repainted before the listener runs, so a listener reading
        // selectedTabItem sees the new tab.
        selectedTabItem = item
        updateTabs()
        onTabSelectedListener?.invoke(item)
    }

    fun showNotificationBadge(item: HomeTabBarItem) {
        badgedItems.add(item)
        updateTabs()
    }

    fun hideNotificationBadge(item: HomeTabBarItem) {
        badgedItems.remove(item)
        updateTabs()
    }

    private fun updateTabs() {
        // Without a view nothing is drawn; onViewCreated calls this again so the stored state
        // reaches the view.
        val view = view ?: return
        val selectedColor = ContextCompat.getColor(view.context, Branded.focusColor)
        val unselectedColor = ThemeManager.getAttributeColor(view.context, R.attr.primaryTextColor)
        HomeTabBarItem.entries.forEach { item ->
            val tab = view.findViewById<View>(item.viewId)
            // isSelected drives any state-list drawables of the tab. The label colour is set
            // directly: the brand focus colour when selected, the theme's primary text colour
            // otherwise.
            tab.isSelected = item == selectedTabItem
            tab.findViewById<TextView>(R.id.tab_label).setTextColor(if (item == selectedTabItem) selectedColor else unselectedColor)
            tab.findViewById<View>(R.id.tab_badge).isVisible = item in badgedItems
        }
    }
}
