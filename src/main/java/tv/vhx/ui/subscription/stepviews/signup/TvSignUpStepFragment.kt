/*
 * Builds the TV account-creation step: an email row, a password row and a marketing opt-in row
 * that feed the base sign-up flow through the overridden `email`, `password` and `marketingOptIn`
 * properties and validators. The row getters look their views up by id on every access, so they
 * return null until `createContentView` has inflated the layout. The `mode` field records which
 * layout state is showing, and `onBackPressed` uses it to decide whether to consume the back
 * press. The stored subscription email is written back into the email field in `onResume` and
 * `onEnteredBackground`.
 */
package tv.vhx.ui.subscription.stepviews.signup

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import io.reactivex.disposables.Disposable
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.subscription.Password
import tv.vhx.dialog.showEmailAlreadyRegisteredMessage
import tv.vhx.dialog.showNewAccountNetworkError
import tv.vhx.extension.isEmail
import tv.vhx.extension.onClick
import tv.vhx.extension.setFullyEnabled
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.util.Branded

class TvSignUpStepFragment: SignUpStepFragment() {

    override val screen: Screen
        get() = Screen.ACCOUNT_CREATION

    /**
     * Each of these getters calls findViewById on every read rather than caching the view.
     */
    private val emailActionView: TvIasActionView?
        get() = findViewById(R.id.new_account_email_field)

    private val passwordActionView: TvIasActionView?
        get() = findViewById(R.id.new_account_password_field)

    private val marketOptInActionView: TvIasActionView?
        get() = findViewById(R.id.new_account_marketing_opt_in)

    /**
     * This is null, not false, when the opt-in row is absent from the layout.
     */
    override val marketingOptIn: Boolean?
        get() = marketOptInActionView?.isChecked

    override var continueButton: View? = null

    private var signInAction: View? = null

    init {
        loadingDelay = 500L
    }

    override val email: String
        get() = emailActionView?.getText() ?: ""

    override val password: String
        get() = passwordActionView?.getText() ?: ""

    // Mode

    companion object {

        /**
         * These are the values for `mode`, which `onBackPressed` switches on.
         */
        const val EMAIL_PASSWORD_FIELDS = 0
        const val EMAIL_RECOGNIZED = 1
        const val WAITING_PURCHASE = 2
        const val KEYBOARD_DISMISS_DELAY = 150L
    }

    private var mode = EMAIL_PASSWORD_FIELDS

    private var disposable: Disposable? = null

    override fun onResume() {
        super.onResume()

        // This replaces whatever is typed with the saved preference each time the fragment
        // resumes.
        emailActionView?.inputEditText?.setText(VHXApplication.getPreferences().subscriptionEmail)
    }

    override fun onEnteredBackground() {
        super.onEnteredBackground()

        emailActionView?.inputEditText?.setText(VHXApplication.getPreferences().subscriptionEmail)
    }

    override fun createContentView(container: ViewGroup) {
        // The layout must be inflated first, because every row getter below depends on it.
        View.inflate(context, R.layout.subscription_new_account_layout, container)
        continueButton = findViewById(R.id.new_account_continue_button)
        marketOptInActionView?.let {
            var gdprNotice = VHXApplication.getContext().getString(R.string.subscription_sign_up_gdpr_notice_text)
            // The format call fills the notice's placeholder with the app name.
            gdprNotice = String.format(gdprNotice, Branded.appName)
            it.setTitle(gdprNotice)
        }
        marketOptInActionView?.let {
            it.setChecked(VHXApplication.getPreferences().marketingOptInDefault)
        }

        // Tapping a row moves focus into its inner edit text after the default 150 ms delay.
        emailActionView?.let { actionView ->
            actionView.onClick { actionView.inputEditText?.let { requestFocusWithDelay(it) } }
        }
        passwordActionView?.let { actionView ->
            actionView.onClick { actionView.inputEditText?.let { requestFocusWithDelay(it) } }
        }

        // The button starts disabled, and `updateContinueButton` enables it.
        continueButton?.setFullyEnabled(false)

        signInAction = findViewById(R.id.sign_in_action)
        signInAction?.onClick { sendStepEvent(GateFragment.SIGN_IN_EMAIL_PASSWORD_REQUESTED) }

        continueButton?.setOnClickListener { onContinuePressed(it) }
        // This runs after `continueButton` is assigned, so the visibility it sets applies to the
        // real button.
        setupEmailPasswordFieldsView()

        // Focus the email field right away
        emailActionView?.let { requestFocusWithDelay(it, 0L) }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        disposable?.dispose()
    }

    private fun requestFocusWithDelay(view: View, delay: Long = KEYBOARD_DISMISS_DELAY) {
        view.postDelayed({
            view.requestFocus()
        }, delay)
    }

    private fun setupEmailPasswordFieldsView() {
        // Resetting to this mode makes a later back press fall through to the `else` branch and
        // return false.
        mode = EMAIL_PASSWORD_FIELDS
        setTitle(R.string.subscription_create_account_title_text)
        descriptionTextView?.maxLines = 5
        descriptionTextView?.ellipsize = TextUtils.TruncateAt.END
        setDescription(VHXApplication.getString(R.string.registration_create_account_subtitle_tv_text))
        setupTvDisclaimer(R.string.subscription_terms_and_privacy_notice_text_avod)
        continueButton?.visibility = View.VISIBLE
        emailActionView?.setEditable(true)
        passwordActionView?.setEditable(true)
        passwordActionView?.visibility = View.VISIBLE
    }

    override fun showEmailAlreadyRegisteredMessage() {
        showEmailAlreadyRegisteredMessage(this,
                {
                    // Proceed to sign in
                    sendStepEvent(GateFragment.SIGN_IN_EMAIL_PASSWORD_REQUESTED)
                },
                {
                    // Try again with another e-mail
                    VHXApplication.getPreferences().subscriptionEmail = null
                    // Both fields are cleared so the user starts again with an empty form.
                    emailActionView?.inputEditText?.text?.clear()
                    passwordActionView?.inputEditText?.text?.clear()
                })
    }

    override fun onBackPressed(): Boolean {
        // The result is true when the press was handled here and false when the caller should
        // handle it.
        return when (mode) {
            EMAIL_RECOGNIZED -> {
                // In the recognized-email state, back restores the editable form and moves focus
                // to the continue button.
                updateActionButtons {
                    setupEmailPasswordFieldsView()
                    continueButton?.requestFocus()
                }
                true
            }
            WAITING_PURCHASE -> {
                mode = EMAIL_PASSWORD_FIELDS
                // Hide loading
                VHXApplication.getUiHandler().post { hideLoading() }
                true
            }
            else -> false
        }
    }

    fun updateContinueButton() {
        // Saving the typed email lets the restore in `onResume` put it back.
        VHXApplication.getPreferences().subscriptionEmail = emailActionView?.getText()
        // For example, a valid email with an invalid password leaves the button disabled.
        continueButton?.setFullyEnabled(isValidEmail() && isValidPassword())
    }

    override fun showNetworkError() {
        showNewAccountNetworkError(this)
    }

    override fun isValidEmail(): Boolean = (email).isEmail()

    override fun isValidPassword(): Boolean = Password.isValidPassword(password)

    /**
     * There is no name field on this screen, so the name check always passes.
     */
    override fun isValidName(): Boolean = true
}
