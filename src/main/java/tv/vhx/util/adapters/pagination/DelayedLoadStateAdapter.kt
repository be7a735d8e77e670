package tv.vhx.util.adapters.pagination

import android.os.Handler
import android.os.Looper
import androidx.paging.LoadState

/**
 * Shows the loading row only once a load has lasted [delayMillis], so quick loads never flash it;
 * errors show no row.
 */
class DelayedLoadStateAdapter(private val delayMillis: Long) : DefaultLoadStateAdapter() {

    /**
     * Runs on the main looper because the runnable notifies the RecyclerView.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var isDelayPending = false
    private var hasDelayPassed = false

    private val showLoadingRow = Runnable {
        isDelayPending = false
        // Checks the state again: with a 300 ms delay, a load that ends at 200 ms adds no row.
        if (loadState is LoadState.Loading) {
            hasDelayPassed = true
            // The row is inserted here because loadState itself did not change when the delay
            // passed.
            notifyItemInserted(0)
        }
    }

    /**
     * The final loadState setter asks this for the old state and then the new one; a Loading
     * answer starts the delay, any other state ends it.
     */
    override fun displayLoadStateAsItem(loadState: LoadState): Boolean {
        if (loadState !is LoadState.Loading) {
            handler.removeCallbacks(showLoadingRow)
            isDelayPending = false
            hasDelayPassed = false
            return false
        }
        // Only one delay is pending at a time; repeated Loading answers do not restart it.
        if (!hasDelayPassed && !isDelayPending) {
            isDelayPending = true
            handler.postDelayed(showLoadingRow, delayMillis)
        }
        return hasDelayPassed
    }
}
