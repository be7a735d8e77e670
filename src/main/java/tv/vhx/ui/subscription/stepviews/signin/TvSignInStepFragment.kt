/*
 * Signs a TV in by two paths that run side by side. When its content is created, the step requests
 * an activation code from the shared AuthViewModel and suspends until the code is linked,
 * cancelling any earlier wait. Meanwhile the e-mail row saves what the remote types into
 * preferences, and signIn later reads that e-mail back with a password to authenticate. Each path
 * ends by sending a step event to the gate or by showing an error.
 */
package tv.vhx.ui.subscription.stepviews.signin

import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import io.reactivex.rxkotlin.addTo
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.databinding.TvSigninStepLayoutBinding
import tv.vhx.dialog.showInvalidLoginInputError
import tv.vhx.dialog.showPasswordRecoveryDialog
import tv.vhx.extension.isEmail
import tv.vhx.extension.openInputFor
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.AuthViewModel
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.util.Branded

/**
 * TV sign-in: shows a code to link this TV on the website and asks the service until it is
 * linked; or signs in with an e-mail and a password typed with the remote.
 */
class TvSignInStepFragment : StepFragment() {

    override val screen: Screen = Screen.LOGIN

    /**
     * Shared with the gate's other steps.
     */
    private val viewModel: AuthViewModel by run {
        // The owner is the parent fragment, so the gate and its steps share one AuthViewModel. It
        // is resolved on first use, so the step must already be attached to its parent by then.
        val owner = lazy(LazyThreadSafetyMode.NONE, ViewModelOwnerProducer { requireParentFragment() })
        ViewModelLazy(
            AuthViewModel::class,
            ViewModelStoreProducer(owner),
            ViewModelFactoryProducer(this, owner),
            ViewModelCreationExtrasProducer(null, owner)
        )
    }

    /**
     * Set only between createContentView and onDestroyView. Methods reached from callbacks return
     * early, or skip the row, while it is null.
     */
    private var binding: TvSigninStepLayoutBinding? = null
    private var activationJob: Job? = null

    override fun createContentView(container: ViewGroup) {
        val binding = TvSigninStepLayoutBinding.inflate(layoutInflater, container, true).also { binding = it }
        setTitle(R.string.subscription_sign_in_title_text)

        VHXApplication.preferences.subscriptionEmail?.let { binding.emailActionView.setText(it) }
        binding.emailActionView.setOnClickListener {
            openInputFor(binding.emailActionView) { email ->
                binding.emailActionView.setText(email.trim())
                VHXApplication.preferences.subscriptionEmail = email.trim()
            }
        }
        binding.passwordActionView.setOnClickListener(
            DelayedClickListener(binding.passwordActionView, TimeUnit.SECONDS.toMillis(1), this, binding)
        )
        binding.newCodeActionView.setOnClickListener { requestActivationCode() }

        requestActivationCode()
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    /**
     * Gets a new code and waits until it is linked; the result goes to
     * handleActivationCodeCheckResult.
     */
    private fun requestActivationCode() {
        // Cancelling first keeps a single code under wait, so a new-code click leaves no older
        // wait running alongside.
        activationJob?.cancel()
        // Scoped to the view's lifecycle, so the wait also stops when the view is destroyed.
        activationJob = viewLifecycleOwner.lifecycleScope.launch {
            // The code is blanked and the new-code row hidden until the request and the wait end.
            updateActivationInfo("", "", true)
            // A failed request or a failed wait becomes a failure result, so the handler sees
            // every outcome.
            val result = runCatching {
                val activationCode = viewModel.requestActivationCode()
                updateActivationInfo(activationCode.code, "", true)
                viewModel.awaitActivation(activationCode)
            }
            handleActivationCodeCheckResult(result)
        }
    }

    /**
     * Shows [code] under the instructions followed by [message]; while not [isPolling], offers a new
     * code.
     */
    fun updateActivationInfo(code: String, message: String, isPolling: Boolean) {
        val binding = binding ?: return
        binding.activationCodeText.text = code
        binding.activationInfoText.text = getString(R.string.tv_sign_in_activation_instructions_text, Branded.siteDomain) + message
        binding.newCodeActionView.visibility = if (isPolling) View.GONE else View.VISIBLE
    }

    /**
     * Signs in with the e-mail typed before and [password].
     */
    fun signIn(password: String) {
        // The password is put in its row before the checks, so it still shows if they fail.
        binding?.passwordActionView?.setText(password)
        // The e-mail comes from preferences, not from the row, so it must have been typed or saved
        // before. An e-mail that fails isEmail, or an empty password, shows the input error and
        // stops here.
        if (!VHXApplication.preferences.subscriptionEmail.isEmail || password.isEmpty()) {
            showInvalidLoginInputError {}
            return
        }
        showLoading()
        viewModel.authenticate(password)
            .subscribe({ sendStepEvent(AuthGateFragment.OAUTH_TOKEN_RECEIVED) }, {
                // On failure the content comes back, and the dialog offers recovery; choosing it
                // tells the gate FORGOT_PASSWORD.
                hideLoading()
                showPasswordRecoveryDialog { sendStepEvent(AuthGateFragment.FORGOT_PASSWORD) }
            })
            .addTo(compositeDisposable)
    }
}
