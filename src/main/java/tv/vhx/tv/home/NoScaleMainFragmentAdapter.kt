package tv.vhx.tv.home

import androidx.fragment.app.Fragment
import androidx.leanback.app.BrowseSupportFragment

/**
 * The main-fragment adapter of a page under the TV home's headers that keeps its size while the
 * headers show.
 */
class NoScaleMainFragmentAdapter<T : Fragment>(fragment: T) : BrowseSupportFragment.MainFragmentAdapter<T>(fragment) {
    init {
        // Off, so the page is not shrunk and moved aside while the headers are open.
        isScalingEnabled = false
    }
}
