package tv.vhx.ui.subscription.stepviews.signin

import java.util.concurrent.CancellationException
import tv.vhx.R
import tv.vhx.ui.access.AuthGateFragment

internal fun TvSignInStepFragment.handleActivationCodeCheckResult(
    result: Result<Unit>
) {
    // success
    if (result.isSuccess) {
        sendStepEvent(AuthGateFragment.OAUTH_TOKEN_RECEIVED)
        return
    }

    // on failure after request was cancelled. We want to reset activation state
    if (result.exceptionOrNull() is CancellationException) {
        // A cancelled request clears the activation info without an error message, unlike the
        // network failure below.
        updateActivationInfo("", "", false)
        return
    }

    // real failure
    val networkErrorText = getString(R.string.general_no_connection_error)
    // The leading newline puts the error text on its own line.
    updateActivationInfo("", "\n$networkErrorText", false)
}
