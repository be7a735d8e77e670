/*
 * Reruns the fragment's view-created collector each time the view lifecycle reaches STARTED. The
 * collector is cancelled below STARTED, and the call suspends until the lifecycle is destroyed.
 */
package tv.vhx.video

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

internal suspend fun observeViewLifecycle(viewLifecycleOwner: LifecycleOwner, fragment: VideoDetailsFragment) {
    viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        onViewCreatedCollector(fragment)
    }
}
