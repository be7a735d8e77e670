/*
 * Builds the first step of the subscription flow, offering sign up, sign in, restore purchase and,
 * on the welcome gate, browse without an account. `createContentView` inflates the layout, wires
 * each button and adjusts texts and visibility from `Branded` flags. The sign-up button title is
 * recomputed at creation, on resume and on each subscription update. Correct parental-gate answers
 * from `ParentalGateInteractor` rerun the matching action once the gate closes. On TV, a
 * back-press callback turns browsing on before letting the activity handle back.
 */
package tv.vhx.ui.subscription.stepviews

import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import android.os.Bundle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.billing.SubscriptionsBillingProducts
import tv.vhx.home.HomeActivity
import tv.vhx.interactors.parentalgate.ParentalGateInteractor
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.access.RestoreStepFragment
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.ui.subscription.utils.IconDescriptionButton
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager

class StartStepFragment : RestoreStepFragment() {

    private var contactButton: TextView? = null
    private var termsTextView: TextView? = null

    private var signUpButton: View? = null
    private var browseButton: View? = null
    private var signInButton: View? = null
    private var restoreButton: View? = null

    /**
     * Also rewires the D-pad focus chain. When shown, down goes sign in, browse, restore; when
     * hidden, sign in and restore point straight at each other. It does nothing if the browse
     * button was not found, and reads false in that case.
     */
    private var isBrowseOptionVisible: Boolean
        get() = this.browseButton?.visibility == View.VISIBLE
        set(value) {
            this.browseButton?.apply {
                if (value) {
                    signInButton?.nextFocusDownId = this.id
                    restoreButton?.nextFocusUpId = this.id
                    visibility = View.VISIBLE
                } else {
                    signInButton?.let { restoreButton?.nextFocusUpId = it.id }
                    restoreButton?.let { signInButton?.nextFocusDownId = it.id }
                    visibility = View.GONE
                }
            }
        }

    /**
     * Parsed from the name stored by `newInstance`; with no arguments or key it falls back to
     * ROADBLOCK. An unknown name makes `Screen.valueOf` throw `IllegalArgumentException`.
     */
    override val screen: Screen
        get() = arguments?.getString(SCREEN_ARGUMENT_KEY)?.let {
            Screen.valueOf(it)
        } ?: Screen.ROADBLOCK ?: error("Use newInstance to create a StartStepFragment")

    enum class Option {
        SIGN_UP,
        BROWSE,
        SIGN_IN,
        RESTORE,
    }

    /**
     * Enabled only on TV.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(Device.isTv()) {
        override fun handleOnBackPressed() {
            VHXApplication.preferences.browsingEnabled = true
            // Must be disabled before calling `onBackPressed`, or the dispatcher would hand the
            // press back to this callback again and loop.
            isEnabled = false
            activity?.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering with the fragment as owner ties the callback to its lifecycle, so it is
        // removed when the fragment is destroyed.
        activity?.onBackPressedDispatcher?.addCallback(this, onBackPressedCallback)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Wrong answers are ignored. `eventName` is matched against the companion constants, and
        // each action waits until the gate has closed.
        ParentalGateInteractor.answerResultLiveData.observe(viewLifecycleOwner) { answerResult ->
            if (answerResult.isCorrect) {
                when (answerResult.eventName) {
                    SIGN_UP -> {
                        ParentalGateInteractor.executeActionAfterParentalGateIsClosed(parentFragmentManager) {
                            lifecycleScope.launch(Dispatchers.Main) { sendStepEvent(GateFragment.SIGN_UP_REQUESTED) }
                        }
                    }
                    SIGN_IN -> {
                        ParentalGateInteractor.executeActionAfterParentalGateIsClosed(parentFragmentManager) {
                            lifecycleScope.launch(Dispatchers.Main) { sendStepEvent(GateFragment.SIGN_IN_REQUESTED) }
                        }
                    }
                    RESTORE_ACCOUNT -> {
                        ParentalGateInteractor.executeActionAfterParentalGateIsClosed(parentFragmentManager) {
                            verifyPurchase(lifecycleScope)
                        }
                    }
                }
            }
        }
    }

    override fun createContentView(container: ViewGroup) {
        View.inflate(context, R.layout.subscription_start_layout, container)

        val floatingLogoDrawable = ThemeManager.getAttributeDrawable(context, R.attr.floatingLogo)
        setLogoDrawable(context?.let { ContextCompat.getDrawable(it, floatingLogoDrawable) })

        signUpButton = findViewById<View>(R.id.start_sign_up_button)
        signUpButton?.setOnClickListener { view ->
            // Further taps are ignored for a second after each click
            view.isClickable = false
            sendStepEvent(GateFragment.SIGN_UP_REQUESTED)
            view.postDelayed({ view.isClickable = true }, TimeUnit.SECONDS.toMillis(1))
        }

        browseButton = findViewById<View>(R.id.start_browse_button).also {
            it?.setOnClickListener { view ->
                view.isClickable = false
                VHXApplication.preferences.browsingEnabled = true
                getHomeActivity()?.onBackPressed()
                view.postDelayed({ view.isClickable = true }, TimeUnit.SECONDS.toMillis(1))
            }
        }

        // TV and other layouts use different ids for the restore button.
        restoreButton = if (Device.isTv()) {
            findViewById<View>(R.id.start_restore_button)
        } else {
            findViewById<View>(R.id.restore_purchase_button)
        }?.also {
            it.setOnClickListener { view ->
                view.isClickable = false
                verifyPurchase(lifecycleScope)
                view.postDelayed({ view.isClickable = true }, TimeUnit.SECONDS.toMillis(1))
            }
        }

        // The sign-in-only layout has its own sign-in button. Focus targets are set from this id
        // before the view is looked up.
        val startSignInButtonId = if (Branded.disableSignUp) {
            R.id.start_sign_in_only_sign_in_button
        } else {
            R.id.start_sign_in_button
        }

        signUpButton?.nextFocusDownId = startSignInButtonId
        browseButton?.nextFocusUpId = startSignInButtonId

        signInButton = findViewById<View>(startSignInButtonId)?.apply {
            setOnClickListener { view ->
                view.isClickable = false
                sendStepEvent(GateFragment.SIGN_IN_REQUESTED)
                view.postDelayed({ view.isClickable = true }, TimeUnit.SECONDS.toMillis(1))
            }
            visibility = View.VISIBLE
        }

        // In sign-in-only mode the separate sign-in section is hidden. Otherwise the sign-in and
        // restore texts are underlined, but only when those views are `TextView`s.
        if (Branded.disableSignUp) {
            findViewById<LinearLayout>(R.id.sign_in_content)?.let {
                it.visibility = View.GONE
            }
        } else {
            (signInButton as? TextView)?.let { underlineText(it) }
            (restoreButton as? TextView)?.let { underlineText(it) }
        }

        ThemeManager.tintBackground(signInButton, signUpButton, restoreButton, browseButton)

        updateSubscribeButton()

        setTitle(VHXApplication.context.getString(R.string.subscription_start_title_text, Branded.appName))
        if (Branded.isFree) {
            setDescription(VHXApplication.context.getString(R.string.subscription_description_text_avod))
            termsTextView?.visibility = View.VISIBLE
            contactButton?.visibility = View.VISIBLE
        } else {
            setDescription(VHXApplication.context.getString(R.string.subscription_start_description_text))
            // On TV each update may replace the description set above with plan pricing.
            billingViewModel.subscriptionsLiveData.observe(viewLifecycleOwner) { subscriptions ->
                subscriptions?.apply {
                    if (Device.isTv()) {
                        updateTvDescriptionText(this)
                    }
                    updateSubscribeButton()
                }
            }
        }

        // Runs after the free/paid branch, so the sign-in-only description overwrites the one set
        // there.
        if (Branded.disableSignUp) {
            setDescription(VHXApplication.context.getString(R.string.subscription_start_description_text_sign_in_only))
            signUpButton?.visibility = View.GONE
            termsTextView?.visibility = View.INVISIBLE
        }

        // INVISIBLE rather than GONE keeps the button's space in the layout.
        restoreButton?.visibility = if (Branded.hasRestoreButton) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }

        // Runs last, after signInButton and restoreButton are assigned, so the focus wiring in the
        // setter can reach them.
        isBrowseOptionVisible = screen == Screen.WELCOME_GATE
    }

    /**
     * A plan with a free trial wins; `cheapestPlan` is used only when there is none. A null
     * `durationText` returns from the whole function. For example, a trial plan without a duration
     * leaves the current description and does not fall back to `cheapestPlan`.
     */
    private fun updateTvDescriptionText(subscriptions: SubscriptionsBillingProducts) {
        subscriptions.cheapestPlanWithFreeTrial?.apply {
            setDescription(
                VHXApplication.context.getString(
                    R.string.subscription_start_description_tv_text,
                    Branded.appName,
                    trialPeriod.toString(),
                    price,
                    durationText ?: return,
                ),
            )
        }
            ?: subscriptions.cheapestPlan?.let {
                setDescription(
                    VHXApplication.context.getString(
                        R.string.subscription_start_description_no_trial_tv_text,
                        it.price,
                        it.durationText ?: return,
                    ),
                )
            }
    }

    override fun onResume() {
        super.onResume()

        // Refreshed here because `unsentReceiptData` may change while the fragment is paused.
        updateSubscribeButton()
    }

    /**
     * Base-class hook: with no associated customer, the flow continues to sign up.
     */
    override fun onNoCustomerAssociatedFound() {
        sendStepEvent(GateFragment.SIGN_UP_REQUESTED)
    }

    override fun onCustomerAssociatedFound(customer: CustomerWithOAuth) {
        authViewModel.signCustomerIn(customer)
        // Resets the shared customer value after sign-in, before moving to the next step.
        AccessApiClient.customerLiveData.value = null
        sendStepEvent(GateFragment.CUSTOMER_FOUND)
    }

    /**
     * The first matching case wins: a pending receipt, then any unsent receipt, then a free brand,
     * then a free trial, then the default. For example, a non-pending receipt on a free brand
     * still shows the resume-registration title.
     */
    private fun updateSubscribeButton() {
        val receiptData = VHXApplication.preferences.unsentReceiptData
        val title = when {
            receiptData?.isPending == true -> VHXApplication.context.getString(R.string.subscription_tvod_purchase_pending_button)
            receiptData != null -> VHXApplication.context.getString(R.string.subscription_resume_registration_button)
            Branded.isFree -> VHXApplication.context.getString(R.string.subscription_start_create_account_button_avod)
            Branded.freeTrial -> VHXApplication.context.getString(R.string.subscription_create_account_button_free_trial)
            else -> VHXApplication.context.getString(R.string.subscription_subscribe_button)
        }

        // If the sign-up view is not the expected type for the device, the title is left
        // unchanged.
        when (Device.type) {
            Device.Type.TV -> (signUpButton as? TvIasActionView)?.setTitle(title)
            else -> (signUpButton as? IconDescriptionButton)?.setTitle(title)
        }
    }

    /**
     * Returns null when the activity is not the expected home type. The browse click then only
     * enables browsing and does not go back.
     */
    private fun getHomeActivity(): AppCompatActivity? = if (Device.isTv()) {
        activity as? TvHomeActivity
    } else {
        activity as? HomeActivity
    }

    private fun underlineText(textView: TextView) {
        val spannableString = SpannableString(textView.text)
        // Underlines the full current text. Text set later replaces the span.
        spannableString.setSpan(UnderlineSpan(), 0, textView.text.length, 0)
        textView.text = spannableString
    }

    companion object {
        /**
         * Also the bundle key that `screen` reads back.
         */
        const val SCREEN_ARGUMENT_KEY = "StartStepFragment.screen"
        /**
         * These three are the parental-gate event names handled in `onViewCreated`.
         */
        const val SIGN_UP = "StartStepFragment.signUp"
        const val SIGN_IN = "StartStepFragment.signIn"
        const val RESTORE_ACCOUNT = "StartStepFragment.restoreAccount"

        /**
         * Stores the enum name, not the value, which `screen` parses back with `valueOf`.
         */
        fun newInstance(screen: Screen): StartStepFragment {
            return StartStepFragment().apply {
                arguments = bundleOf(SCREEN_ARGUMENT_KEY to screen.name)
            }
        }
    }
}
