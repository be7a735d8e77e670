package tv.vhx.util

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.extension.debugLog

/**
 * A vertical [LinearLayoutManager] that survives RecyclerView's "Inconsistency detected" crash,
 * hit when an adapter's data changes while a layout is running: that layout pass is dropped and
 * the next one shows the new data.
 */
class SafeLinearLayoutManager(context: Context?) : LinearLayoutManager(context) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            // Only IndexOutOfBoundsException is caught; that pass is logged and skipped.
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            debugLog("Inconsistent adapter data during layout", e)
        }
    }

    /**
     * Turning off predictive animations skips the pre-layout pass over the changed data.
     */
    override fun supportsPredictiveItemAnimations(): Boolean = false
}
