package tv.vhx.ui.access

import android.os.Bundle

/**
 * Hands [onEvent] each event the gate's steps send (StepFragment.sendStepEvent), with its extras,
 * while the gate's view lives.
 */
internal fun GateFragment.onStepEvents(onEvent: (event: String?, extras: Bundle) -> Unit) {
    childFragmentManager.setFragmentResultListener(GateFragment.STEP_EVENT, viewLifecycleOwner) { _, bundle ->
        onEvent(bundle.getString(GateFragment.STEP_EVENT), bundle)
    }
}
