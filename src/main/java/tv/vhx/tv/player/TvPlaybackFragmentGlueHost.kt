/*
 * Passes rewind and forward indicator animations from playback glue to the hosting fragment, which
 * is held only weakly.
 */
package tv.vhx.tv.player

import androidx.leanback.app.PlaybackSupportFragment
import androidx.leanback.app.PlaybackSupportFragmentGlueHost
import java.lang.ref.WeakReference

class TvPlaybackFragmentGlueHost(fragment: TvPlaybackFragment) : PlaybackSupportFragmentGlueHost(fragment) {
    /**
     * Weak reference: once the fragment has been collected, both animate calls do nothing.
     */
    private val fragmentRef = WeakReference<TvPlaybackFragment>(fragment)

    fun animateRewindIndicator() {
        fragmentRef.get()?.animateRewindIndicator()
    }

    fun animateForwardIndicator(){
        fragmentRef.get()?.animateForwardIndicator()
    }
}
