package tv.vhx.ui.access

import android.os.Bundle
import androidx.core.os.BundleCompat

/**
 * Hands [onEvent] each event the gate's steps send (StepFragment.sendStepEvent), with its extras,
 * while the gate's view lives.
 */
internal fun GateFragment.onStepEvents(onEvent: (event: String?, extras: Bundle) -> Unit) {
    // Tied to the view's lifecycle, results wait until the view is at least STARTED. Only the
    // latest result per key is kept.
    childFragmentManager.setFragmentResultListener(GateFragment.STEP_EVENT, viewLifecycleOwner) { _, bundle ->
        onEvent(bundle.getString(GateFragment.STEP_EVENT), bundle)
    }
}

/**
 * The purchase these arguments or extras hold under GateFragment.BUY_INFO.
 */
internal fun Bundle?.buyInfo(): GateFragment.BuyInfo? =
    this?.let { BundleCompat.getParcelable(it, GateFragment.BUY_INFO, GateFragment.BuyInfo::class.java) }
