package tv.vhx.ui.access

/**
 * A gate that opens on the start step: its sign up and sign in go on in the auth gate, and a
 * customer found by a restore closes the gates.
 */
abstract class StartStepGateFragment : GateFragment() {

    /**
     * Events other than these three are ignored.
     */
    protected fun onStartStepEvents() = onStepEvents { event, _ ->
        when (event) {
            SIGN_UP_REQUESTED -> navigateToAuthGate(AuthGateFragment.FirstStep.SIGN_UP)
            SIGN_IN_REQUESTED -> navigateToAuthGate(AuthGateFragment.FirstStep.SIGN_IN)
            // A restore that found a customer needs no sign-in, so every gate closes.
            CUSTOMER_FOUND -> closeGateStack()
        }
    }
}
