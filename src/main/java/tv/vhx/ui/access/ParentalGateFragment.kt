/*
 * Shows a parental step inside the shared gate flow, then closes the whole gate stack when that
 * step reports it is done or the user presses back.
 */
package tv.vhx.ui.access

import android.os.Bundle
import android.view.View
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.routing.ParentalStepGate
import tv.vhx.routing.TVParentalStepGate
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.util.Device

class ParentalGateFragment : GateFragment() {

    override val screen: Screen = Screen.PARENTAL_GATE

    companion object {
        /**
         * Shared by every instance through the companion object; a back press always resets it to
         * false.
         */
        var skipParentalGate = false
    }

    override fun closeGateStack() {
        super.closeGateStack()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateNavigationButtons(true, true)
        // The safe call skips this step when the layout has no blur view.
        findViewById<View>(R.id.gate_fragment_blur_view)?.visibility = View.GONE

        setupStepEventListener()

        // TV devices get the TV variant of the parental step, and other devices get the standard
        // one.
        val stepFragment: StepFragment = if (Device.isTv()) TVParentalStepGate() else ParentalStepGate()
        openFirstStep { stepFragment }
    }

    override fun onBackPressed(): Boolean {
        skipParentalGate = false
        closeGateStack()
        // Returning true marks the back press as handled, after the gate stack has been closed.
        return true
    }

    private fun setupStepEventListener() {
        // Bound to viewLifecycleOwner, so the listener is removed when this view is destroyed;
        // only an ALL_SET event closes the gate, and other values are ignored.
        childFragmentManager.setFragmentResultListener(GateFragment.STEP_EVENT, viewLifecycleOwner) { _, bundle ->
            when (bundle.getString(GateFragment.STEP_EVENT)) {
                GateFragment.ALL_SET -> closeGateStack()
            }
        }
    }
}
