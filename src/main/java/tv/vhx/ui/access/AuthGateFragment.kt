package tv.vhx.ui.access

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import tv.vhx.api.analytics.Screen
import tv.vhx.billing.BillingViewModel
import tv.vhx.extension.openInBrowser
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.ui.subscription.stepviews.signin.SignInPasswordStepFragment
import tv.vhx.ui.subscription.stepviews.signin.SignInStepFragment
import tv.vhx.ui.subscription.stepviews.signin.TvSignInStepFragment
import tv.vhx.ui.subscription.stepviews.signup.SignUpStepFragment
import tv.vhx.ui.subscription.stepviews.signup.TvSignUpStepFragment
import tv.vhx.util.Branded
import tv.vhx.util.Device

/**
 * Signs the user in (e-mail then password; on TVs an activation code, or e-mail and password) or
 * up. Once signed in, a purchase that waited for the account ([buyInfo]) goes on in the
 * subscription gate; otherwise the gates close.
 */
class AuthGateFragment : GateFragment() {

    enum class FirstStep {
        SIGN_IN,
        SIGN_UP,

        /**
         * A store purchase waits for an account: sign up, then the purchase is sent again.
         */
        RESUME_ASSOCIATION
    }

    override val screen: Screen = Screen.LOGIN

    val buyInfo: BuyInfo?
        get() = arguments.buyInfo()

    private val firstStep: FirstStep
        get() = FirstStep.valueOf(requireArguments().getString(FIRST_STEP, FirstStep.SIGN_IN.name))

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateNavigationButtons(true, true)
        onStepEvents { event, _ ->
            when (event) {
                REGISTERED_EMAIL -> navigateTo(SignInPasswordStepFragment())
                // Both events open the same sign-in step as a SIGN_IN start: the code step on TVs,
                // the e-mail step elsewhere.
                SIGN_IN_REQUESTED, SIGN_IN_EMAIL_PASSWORD_REQUESTED -> navigateTo(stepFor(FirstStep.SIGN_IN))
                OAUTH_TOKEN_RECEIVED -> onSignedIn()
                ACCOUNT_CREATED -> {
                    // The account now exists, so store receipts not yet sent are sent again.
                    BillingViewModel.refreshUnsentReceiptData()
                    // Plans come next only for brands that charge, and not when resuming a
                    // purchase, which already has its own purchase to go on with.
                    onSignedIn(toPlans = !Branded.isFree && firstStep != FirstStep.RESUME_ASSOCIATION)
                }
                // The password is reset on the brand's site in the browser; the gate stays open.
                FORGOT_PASSWORD -> openInBrowser("https://${Branded.siteDomain}/password/new")
            }
        }
        openFirstStep { stepFor(firstStep) }
    }

    private fun stepFor(step: FirstStep): StepFragment = when (step) {
        FirstStep.SIGN_IN -> if (Device.isTv) TvSignInStepFragment() else SignInStepFragment.newInstance(false)
        FirstStep.SIGN_UP, FirstStep.RESUME_ASSOCIATION -> if (Device.isTv) TvSignUpStepFragment() else SignUpStepFragment()
    }

    /**
     * A new account of a brand that sells subscriptions goes on to the plans ([toPlans]).
     */
    private fun onSignedIn(toPlans: Boolean = false) {
        // The home activity learns of the sign-in before the gate moves on or closes.
        homeActivity?.onSignInCompleted()
        val buyInfo = buyInfo
        when {
            // A waiting purchase goes first, even when plans were asked for.
            buyInfo != null -> navigateTo(SubscriptionGateFragment.newInstance(buyInfo))
            toPlans -> navigateTo(SubscriptionGateFragment())
            else -> closeGateStack()
        }
    }

    companion object {
        private const val FIRST_STEP = "AuthGateFragment.firstStep"
        const val REGISTERED_EMAIL = "AuthGateFragment.registeredEmail"
        const val OAUTH_TOKEN_RECEIVED = "AuthGateFragment.oauthTokenReceived"
        const val ACCOUNT_CREATED = "AuthGateFragment.accountCreated"
        const val FORGOT_PASSWORD = "AuthGateFragment.forgotPassword"

        fun newInstance(firstStep: FirstStep, buyInfo: BuyInfo? = null) = AuthGateFragment().apply {
            // buyInfo may be null. Then buyInfo() reads null back, and signing in does not go to a
            // purchase.
            arguments = bundleOf(FIRST_STEP to firstStep.name, BUY_INFO to buyInfo)
        }
    }
}
