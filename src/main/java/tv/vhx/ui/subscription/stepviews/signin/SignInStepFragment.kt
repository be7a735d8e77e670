/*
 * First sign-in step: collects an email, prefilled from the saved subscription email. On continue
 * it stores the trimmed email in preferences and sends REGISTERED_EMAIL, so the next step can read
 * it from there. Field callbacks keep the button enabled only for a valid trimmed email and send
 * the keyboard's done action to the same handler. With autoSignIn the continue click runs as soon
 * as the view is built.
 */
package tv.vhx.ui.subscription.stepviews.signin

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.hideKeyboard
import tv.vhx.extension.isEmail
import tv.vhx.extension.onClick
import tv.vhx.extension.setFullyEnabled
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.ui.subscription.utils.LineEditText
import tv.vhx.ui.subscription.utils.dismissKeyboardOnTouchFor

class SignInStepFragment : StepFragment() {

    companion object {
        private const val AUTO_SIGN_IN = "SignInStepFragment.autoSignIn"

        fun newInstance(autoSignIn: Boolean) = SignInStepFragment().apply {
            arguments = Bundle().apply {
                putBoolean(AUTO_SIGN_IN, autoSignIn)
            }
        }
    }

    private var continueButton: View? = null
    private var emailField: LineEditText? = null

    /**
     * Trimmed so surrounding spaces neither fail the email check nor get saved.
     */
    private val inputtedEmail: String?
        get() = emailField?.text?.trim()

    override fun createContentView(container: ViewGroup) {
        View.inflate(context, R.layout.subscription_signin_layout, container)

        continueButton = findViewById(R.id.signin_login)
        continueButton?.onClick { onButtonPressed(continueButton) }

        emailField = findViewById<LineEditText>(R.id.signin_email)?.apply {
            contentContainerView?.dismissKeyboardOnTouchFor(listOf(editText))
            editText?.setText(VHXApplication.preferences.subscriptionEmail)

            // Trims like inputtedEmail, so the field error and the button state agree.
            textValidator = { input ->
                updateContinueButtonState()
                input?.trim().isEmail
            }

            onTextChangedAction = {
                updateContinueButtonState()
            }

            onEditingDoneAction = { input, _ ->
                if (input.isEmail) {
                    editText?.hideKeyboard()
                }
                this@SignInStepFragment.onButtonPressed(continueButton)
            }
        }

        setTitle(R.string.subscription_sign_in_title_text)

        updateContinueButtonState()

        // Runs after the prefill and callbacks are set, so the click sees the saved email. If that
        // email is not valid, the click only shows the field error.
        arguments?.run {
            if (getBoolean(AUTO_SIGN_IN)) { continueButton?.performClick() }
        }
    }

    private fun saveSubscriptionEmail() {
        VHXApplication.preferences.subscriptionEmail = inputtedEmail
    }

    private fun updateContinueButtonState() {
        continueButton?.setFullyEnabled(inputtedEmail.isEmail)
    }

    fun onButtonPressed(target: View?) {
        when (target) {
            continueButton -> {
                if (inputtedEmail.isEmail) {
                    saveSubscriptionEmail()
                    sendStepEvent(AuthGateFragment.REGISTERED_EMAIL)
                } else {
                    // Invalid input only shows the field's error; nothing is saved or sent.
                    emailField?.validate()
                }
            }
        }
    }
}
