package tv.vhx.ui.access

import android.os.Bundle
import android.view.View
import tv.vhx.api.analytics.Screen
import tv.vhx.ui.subscription.stepviews.StartStepFragment

/**
 * The gate in front of locked content for a logged-out user: sign in, sign up or restore a
 * purchase.
 */
class RoadblockGateFragment : StartStepGateFragment() {

    override val screen: Screen = Screen.ROADBLOCK

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateNavigationButtons(false, true)
        // Sign up and sign in go on in the auth gate; a customer found by a restore closes the
        // gates.
        onStartStepEvents()
        // The start step is told it shows the roadblock screen.
        openFirstStep { StartStepFragment.newInstance(Screen.ROADBLOCK) }
    }

    /**
     * Names the gate's back stack entries (RoadblockGateFragment.stackTag).
     */
    companion object
}
