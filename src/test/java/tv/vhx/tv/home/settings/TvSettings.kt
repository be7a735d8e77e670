package tv.vhx.tv.home.settings

import android.view.View
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import tv.vhx.testing.awaitUntil
import tv.vhx.testing.awaitValue
import tv.vhx.tv.openTvHome
import tv.vhx.tv.home.TvHomeFragment

/** Starts the TV home as the TV's launcher does and selects its settings header; the settings page. */
fun openTvSettings(): TvSettingsFragment {
    val home = openTvHome()
    // navigateToTab returns false until the home can switch tabs, so it is tried again until it
    // works.
    awaitUntil { home.navigateToTab(TvHomeFragment.Tab.SETTINGS.id) }
    // The page may be built after the switch, so wait until it is the settings fragment.
    return awaitValue { (home.contentFragment as TvHomeFragment).mainFragment as? TvSettingsFragment }
}

/** The options the settings row lists. */
fun TvSettingsFragment.listedOptions(): List<Any> =
    ((adapter as ArrayObjectAdapter).get(0) as ListRow).adapter.let { options -> (0 until options.size()).map(options::get) }

/** The card of [option], selected in its row as the D-pad would. */
fun TvSettingsFragment.card(option: Option): View {
    // Options load later; indexOf gives -1 until then, and takeIf turns that into null so the wait
    // tries again.
    val index = awaitValue { listedOptions().indexOf(option).takeIf { it >= 0 } }
    // Row 0 is the settings row, and the selection scrolls it so the card at that index gets
    // bound.
    setSelectedPosition(0, false, ListRowPresenter.SelectItemViewHolderTask(index))
    // The card's view holder exists only once it is bound.
    return awaitValue { (getRowViewHolder(0) as? ListRowPresenter.ViewHolder)?.getItemViewHolder(index)?.view }
}
