package tv.vhx

import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import tv.vhx.api.analytics.Screen
import tv.vhx.home.HomeActivity

/**
 * The base of the phone's screens: the home activity they run in, back presses and toolbar items
 * handed down by the activity, and the tab bar's height changes.
 */
abstract class BaseFragment : Fragment() {

    /**
     * Null when the fragment is detached or its host is not a HomeActivity.
     */
    val homeActivity: HomeActivity?
        get() = activity as? HomeActivity

    /**
     * The screen analytics names this one by; null for screens it does not track.
     */
    open val screen: Screen?
        get() = null

    /**
     * The screen under this one on the home activity's stack, or the visible tab when none is.
     */
    val visibleFragmentBehind: Fragment?
        get() = homeActivity?.findFragmentBehind(this)

    /**
     * Null before the view exists, after it is destroyed, or when no view in it has the id.
     */
    fun <T : View> findViewById(@IdRes id: Int): T? = view?.findViewById(id)

    /**
     * Inflates the screen's layout; subclasses may wrap it. A null inflater yields no view.
     */
    open fun inflate(inflater: LayoutInflater?, @LayoutRes layoutId: Int, container: ViewGroup?): View? =
        inflater?.inflate(layoutId, container, false)

    /**
     * Returns whether the screen consumed the back press; otherwise the activity pops the screen.
     */
    open fun onBackPressed(): Boolean = false

    /**
     * False means the item was not handled here, as with Android's own onOptionsItemSelected.
     */
    open fun onToolbarOptionsItemSelected(item: MenuItem): Boolean = false

    open fun onTabBarHeightChanged() = Unit
}
