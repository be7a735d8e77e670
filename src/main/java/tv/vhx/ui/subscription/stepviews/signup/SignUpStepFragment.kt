/*
 * Runs the account-creation step of the subscription flow. It inflates a form with name, email and
 * password fields and a marketing opt-in box, and checks the fields as the user types. On continue
 * it saves the name and email to preferences and asks the shared AuthViewModel to create the
 * account. Every validator and text-change hook ends in updateContinueButtonState, so the continue
 * button follows the three isValid checks. Results go back to the parent gate as step events:
 * ACCOUNT_CREATED on success, or a sign-in request from the error dialog or the shortcut link.
 */
package tv.vhx.ui.subscription.stepviews.signup

import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.fragment.app.viewModels
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import retrofit2.HttpException
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.subscription.NewUserSettings
import tv.vhx.api.models.subscription.Password
import tv.vhx.api.models.subscription.UserAuthentication
import tv.vhx.dialog.showInvalidLoginInputError
import tv.vhx.dialog.showNewAccountError
import tv.vhx.extension.getValueOrEmpty
import tv.vhx.extension.hideKeyboard
import tv.vhx.extension.isEmail
import tv.vhx.extension.setFullyEnabled
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.AuthViewModel
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.ui.subscription.utils.IconDescriptionButton
import tv.vhx.ui.subscription.utils.LineEditText
import tv.vhx.ui.subscription.utils.dismissKeyboardOnTouchFor
import tv.vhx.util.Branded
import tv.vhx.util.Device

open class SignUpStepFragment : StepFragment() {

    /**
     * Scoped to the parent fragment, so this step shares one AuthViewModel with the parent rather
     * than owning its own.
     */
    private val viewModel: AuthViewModel by viewModels({ requireParentFragment() })

    private var nameField: LineEditText? = null
    private var emailField: LineEditText? = null
    private var passwordField: LineEditText? = null
    private var marketingOptInView: CheckBox? = null
    private var signInShortcut: android.widget.TextView? = null

    open var continueButton: View? = null

    /**
     * These getters are open so subclasses can supply values another way; each returns null until
     * createContentView has assigned the field.
     */
    protected open val name: String? get() = nameField?.editText?.text?.toString()
    protected open val password: String? get() = passwordField?.text.getValueOrEmpty()

    protected open val email: String? get() = emailField?.editText?.text?.toString()
    /**
     * Null when the checkbox was not found; onContinuePressed turns null into false with == true.
     */
    protected open val marketingOptIn: Boolean? get() = marketingOptInView?.isChecked

    override val screen: Screen
        get() = Screen.ACCOUNT_CREATION

    /**
     * If context is null, the safe call still assigns null, which clears the hint of any field
     * that exists.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        nameField?.hint = context?.getString(R.string.general_name_placeholder_text)
        emailField?.hint = context?.getString(R.string.general_email_placeholder_text)
        passwordField?.hint = context?.getString(R.string.general_password_placeholder_text)
    }

    override fun createContentView(container: ViewGroup) {
        View.inflate(context, R.layout.subscription_new_account_layout, container)

        nameField = findViewById(R.id.new_account_name_field)
        emailField = findViewById(R.id.new_account_email_field)
        passwordField = findViewById(R.id.new_account_password_field)
        // A tap on the content container outside these three edit texts dismisses the keyboard.
        getContentContainerView()?.let { container ->
            dismissKeyboardOnTouchFor(
                container, listOf(
                    nameField?.editText,
                    emailField?.editText,
                    passwordField?.editText
                )
            )
        }

        marketingOptInView = findViewById<CheckBox>(R.id.new_account_marketing_opt_in)?.apply {
            // The box starts from the stored default, and its label is formatted with the app
            // name.
            isChecked = VHXApplication.preferences.marketingOptInDefault
            text = VHXApplication.context.getString(
                R.string.subscription_sign_up_gdpr_notice_text,
                Branded.getAppName()
            )
        }

        continueButton = findViewById<IconDescriptionButton>(R.id.new_account_continue_button)?.apply {
            // The button passes itself so that onContinuePressed can debounce that same view.
            setOnClickListener { onContinuePressed(this) }
        }
        setTitle(R.string.subscription_sign_up_title_text)
        if (Device.isTv()) {
            setDescription(R.string.subscription_create_account_fvod_tv_text)
        } else {
            setDescription(R.string.subscription_create_account_fvod_text)
        }

        // Free builds replace the title set above and relabel the continue button.
        if (Branded.isFree()) {
            setTitle(R.string.subscription_sign_up_title_text_avod)
            (continueButton as IconDescriptionButton).setTitle(VHXApplication.context.getString(R.string.subscription_create_account_button))
        }

        // Name and email are prefilled from what saveAccountInfo stored on an earlier attempt; the
        // password is never prefilled.
        nameField?.editText?.setText(VHXApplication.preferences.subscriptionName)
        nameField?.setErrorMessage(getString(R.string.registration_invalid_name_text))
        // The validator returns isValidName's result and refreshes the button state as a side
        // effect.
        nameField?.setTextValidator { isValidName().also { updateContinueButtonState() } }
        nameField?.setOnTextChangedAction { updateContinueButtonState() }

        emailField?.editText?.setText(VHXApplication.preferences.subscriptionEmail)
        emailField?.setErrorMessage(getString(R.string.registration_invalid_email_text))
        emailField?.setTextValidator { isValidEmail().also { updateContinueButtonState() } }
        emailField?.setOnTextChangedAction { updateContinueButtonState() }

        passwordField?.setErrorMessage(getString(R.string.registration_invalid_password_text))
        passwordField?.setTextValidator { isValidPassword().also { updateContinueButtonState() } }
        passwordField?.setOnTextChangedAction { updateContinueButtonState() }
        // The keyboard is hidden only for a valid password, but continue is always attempted, and
        // onContinuePressed then checks every field again.
        passwordField?.setOnEditingDoneAction { password, _ ->
            if (Password.isValidPassword(password)) {
                emailField?.editText?.hideKeyboard()
            }
            onContinuePressed(continueButton)
        }

        // Sets the first button state so prefilled values count before any typing.
        updateContinueButtonState()

        setupPhoneDisclaimer(R.string.subscription_terms_and_privacy_notice_text_avod)

        signInShortcut = findViewById<android.widget.TextView>(R.id.sign_in_shortcut)?.apply {
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener{
                sendStepEvent(GateFragment.SIGN_IN_REQUESTED)
            }
        }
    }

    override fun showNetworkError() {
        VHXApplication.showToast(R.string.general_no_connection_error)
    }

    /**
     * Called only after all three checks pass, so only accepted values are stored for prefilling.
     */
    private fun saveAccountInfo() {
        VHXApplication.preferences.subscriptionName = name
        VHXApplication.preferences.subscriptionEmail = email
    }

    private fun updateContinueButtonState() {
        // On TV, isValidName is always true, so only email and password decide.
        continueButton?.setFullyEnabled(isValidName() && isValidEmail() && isValidPassword())
    }

    /**
     * A null button does nothing, and a button that is not clickable swallows the tap.
     */
    protected fun onContinuePressed(clickedButton: View?) {
        clickedButton?.let { button ->
            if (button.isClickable) {
                // Ignore repeated taps for a second
                button.isClickable = false
                // Example: a tap at 0 ms blocks clicks, a second tap at 500 ms is ignored, and
                // clicks come back at 1000 ms whether or not the request has finished.
                button.postDelayed({
                    button.isClickable = true
                }, 1000)
                // The check runs again here because the editing-done path on the password field
                // can reach this method with invalid input.
                if (isValidName() && isValidEmail() && isValidPassword()) {
                    saveAccountInfo()
                    val newUserAuth = UserAuthentication(
                        email.orEmpty(),
                        password.orEmpty()
                    )
                    // A missing checkbox (null) is sent as opted out.
                    val newUserSettings = NewUserSettings(
                        name.orEmpty(),
                        marketingOptIn == true
                    )
                    showLoading()
                    createAccount(newUserAuth, newUserSettings)
                } else {
                    // On TV, a dialog reports the bad input and its callback restores the action
                    // buttons; elsewhere each field's validate shows its inline error.
                    if (Device.isTv()) {
                        showInvalidLoginInputError { showActionButtons() }
                    } else {
                        nameField?.validate()
                        emailField?.validate()
                        passwordField?.validate()
                    }
                }
            }
        }
    }

    private fun createAccount(newUserAuth: UserAuthentication, newUserSettings: NewUserSettings) {
        AnalyticsClient.sendEvent(PlatformEventType.SIGN_UP_STARTED)
        // The opt-out event is sent when the box is unchecked or missing, since null was mapped to
        // false.
        if (newUserSettings.marketingOptIn == false) {
            AnalyticsClient.sendEvent(PlatformEventType.COMMUNICATIONS_CONFIRMATION_OPT_OUT)
        }
        // The subscription is added to compositeDisposable.
        viewModel.createAccount(newUserAuth, newUserSettings)
            .subscribeBy(
                onError = {
                    hideLoading()
                    val responseCode = (it as? HttpException)?.code() ?: 0
                    if (responseCode in 400..499) {
                        // Any 4xx code, for example 422, shows a dialog that either restores the
                        // buttons or switches to email/password sign-in. A non-HTTP error maps to
                        // code 0 and, like a 5xx, falls through to the no-connection toast.
                        showNewAccountError(
                            ::showActionButtons,
                            { sendStepEvent(GateFragment.SIGN_IN_EMAIL_PASSWORD_REQUESTED) }
                        )
                    } else {
                        showNetworkError()
                    }
                },
                onComplete = {
                    sendStepEvent(AuthGateFragment.ACCOUNT_CREATED)
                }
            ).addTo(compositeDisposable)
    }

    protected open fun showEmailAlreadyRegisteredMessage() {
        VHXApplication.showToast(R.string.subscription_sign_up_dialog_email_already_subscribed_title_text)
    }

    protected open fun isValidName(): Boolean {
        // Elsewhere a name made only of spaces fails.
        return if (Device.isTv()) true else nameField?.text?.isNotBlank() == true
    }

    protected open fun isValidEmail(): Boolean {
        return emailField?.text?.isEmail() == true
    }

    protected open fun isValidPassword(): Boolean {
        // A null field or null text gives false.
        return passwordField?.text?.let { Password.isValidPassword(it) } == true
    }
}
