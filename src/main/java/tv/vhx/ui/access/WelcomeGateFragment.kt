package tv.vhx.ui.access

import android.os.Bundle
import android.view.View
import tv.vhx.api.analytics.Screen
import tv.vhx.ui.subscription.stepviews.StartStepFragment

/**
 * The gate a logged-out user meets first: sign in, sign up, restore a purchase or start browsing.
 */
class WelcomeGateFragment : StartStepGateFragment() {

    /**
     * This screen is the one the start step below is given, so both report as the welcome gate.
     */
    override val screen: Screen = Screen.WELCOME_GATE

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateNavigationButtons(false, false)
        onStartStepEvents()
        openFirstStep { StartStepFragment.newInstance(Screen.WELCOME_GATE) }
    }

    /**
     * Names the gate's back stack entries (WelcomeGateFragment.stackTag).
     */
    companion object
}
