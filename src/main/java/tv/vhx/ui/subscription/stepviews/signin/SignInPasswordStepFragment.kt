/*
 * Collects the account password for the email saved by the previous step, keeps the continue
 * button enabled only while the password is valid, and signs in through the AuthViewModel.
 * createContentView wires all three buttons and the field's done action into onButtonPressed,
 * which picks a branch by comparing the pressed view with the stored fields. Outcomes go to the
 * parent flow as step events: token received, magic link requested or forgot password. A special
 * password paired with a matching email goes to SwitchApiBaseUrl instead of starting sign-in.
 */
package tv.vhx.ui.subscription.stepviews.signin

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.viewModels
import io.reactivex.rxkotlin.addTo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.Obfuscator
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.subscription.Password
import tv.vhx.dialog.showPasswordRecoveryDialog
import tv.vhx.extension.hideKeyboard
import tv.vhx.extension.onClick
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.AuthViewModel
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.ui.subscription.utils.LineEditText
import tv.vhx.ui.subscription.utils.dismissKeyboardOnTouchFor
import tv.vhx.util.SwitchApiBaseUrl

class SignInPasswordStepFragment : StepFragment() {

    companion object {
        private const val ENCRYPTED_PASSWORD = "qC+Y87S+iJ+xWtiai2CoWg=="
    }

    private var continueButton: View? = null
    private var passwordField: LineEditText? = null
    private var forgotPasswordButton: TextView? = null
    private var magicLinkButton: View? = null

    /**
     * Scoped to the parent fragment, so this step and its parent share one AuthViewModel instance.
     */
    private val viewModel: AuthViewModel by viewModels(ownerProducer = { requireParentFragment() })

    override fun createContentView(container: ViewGroup) {
        View.inflate(context, R.layout.subscription_sign_in_password_layout, container)

        forgotPasswordButton = findViewById(R.id.sign_in_forgot_password_button)
        forgotPasswordButton?.onClick { onButtonPressed(forgotPasswordButton) }

        continueButton = findViewById(R.id.sign_in_password_continue)
        continueButton?.onClick { onButtonPressed(continueButton) }

        magicLinkButton = findViewById(R.id.sign_in_password_magic_link_button)
        magicLinkButton?.onClick { onButtonPressed(magicLinkButton) }

        passwordField = findViewById<LineEditText>(R.id.sign_in_password_field)?.apply {
            contentContainerView?.dismissKeyboardOnTouchFor(listOf(editText))

            // Besides validating, it refreshes the continue button on every check.
            textValidator = {
                updateContinueButtonState()
                Password.isValidPassword(it)
            }

            onTextChangedAction = {
                updateContinueButtonState()
            }

            // The press is forwarded even for invalid input, which lands in the branch that shows
            // the password recovery dialog.
            onEditingDoneAction = { input, _ ->
                if (Password.isValidPassword(input)) {
                    editText?.hideKeyboard()
                }
                this@SignInPasswordStepFragment.onButtonPressed(continueButton)
            }

            errorMessage = null
        }

        setTitle(R.string.subscription_sign_in_title_text)

        // Sets the initial button state for whatever text the field starts with.
        updateContinueButtonState()
    }

    private fun updateContinueButtonState() {
        continueButton?.isEnabled = Password.isValidPassword(passwordField?.text)
    }

    fun onButtonPressed(target: View?) {
        when (target) {
            continueButton -> {
                val password = passwordField?.text
                // Becomes null when no email was saved or when the server switch consumed the
                // email.
                val email = VHXApplication.preferences.subscriptionEmail?.takeIf {
                    isNotForChangingServer(password, it)
                }

                // In either null case the press ends here with no sign-in and no dialog.
                if (email == null) return

                // A failed validation or a missing password leads to the else branch below, which
                // shows the recovery dialog.
                if (passwordField?.validate() == true && password != null) {
                    showLoading()
                    // The error argument is ignored; on failure the result is null and falls into
                    // the else branch, which hides loading and offers password recovery.
                    viewModel.authenticate(password)
                        .subscribe { result, _ ->
                            when (result) {
                                  is AuthenticationResponse.Result.Authenticated -> sendStepEvent(AuthGateFragment.OAUTH_TOKEN_RECEIVED)
                                  is AuthenticationResponse.Result.MagicLink -> sendStepEvent("AuthGateFragment.magicLinkRequested")
                                  else -> {
                                      // Only this branch hides loading here; the two success
                                      // branches leave the spinner showing.
                                      VHXApplication.uiHandler.post {
                                          hideLoading()
                                      }
                                      showPasswordRecoveryDialog {
                                          sendStepEvent(AuthGateFragment.FORGOT_PASSWORD)
                                      }
                                  }
                            }
                        }.addTo(compositeDisposable)
                } else {
                    showPasswordRecoveryDialog {
                        sendStepEvent(AuthGateFragment.FORGOT_PASSWORD)
                    }
                }
            }
            magicLinkButton -> sendStepEvent("AuthGateFragment.magicLinkRequested")
            forgotPasswordButton -> sendStepEvent(AuthGateFragment.FORGOT_PASSWORD)
        }
    }

    override val screen: Screen = Screen.LOGIN

    // The special password lets SwitchApiBaseUrl handle the email (signing out on a switch) instead of signing in.
    private fun isNotForChangingServer(password: String?, email: String): Boolean {
        // The && short-circuits, so SwitchApiBaseUrl.check runs only for the special password. Its
        // callback signs out through the home activity.
        val isForChangingServer = (password == Obfuscator.strDecrypt(ENCRYPTED_PASSWORD) &&
                SwitchApiBaseUrl.check(email) {
                    homeActivity?.signOut()
                })
        return !isForChangingServer
    }
}
