package tv.vhx.ui.subscription.stepviews.signin

import android.view.View
import tv.vhx.databinding.TvSigninStepLayoutBinding
import tv.vhx.extension.openInputFor
import tv.vhx.util.Device

/**
 * A click listener for the sign in step that opens the password input modal.
 * On mobile the view is made unclickable for the given delay, which keeps the
 * user from triggering multiple simultaneous inputs.
 *
 * =========================================================================================
 *
 * Listener da etapa de sign in que abre o modal de input de senha. No mobile a
 * view fica desabilitada para cliques durante o delay, evitando múltiplos cliques simultâneos.
 */
class DelayedClickListener(
    private val targetView: View,
    private val delayMillis: Long,
    private val stepFragment: TvSignInStepFragment,
    private val binding: TvSigninStepLayoutBinding
) : View.OnClickListener {
    override fun onClick(view: View) = with(stepFragment) {
        if (Device.isMobile()) {
            // Clickability is turned off before the input opens, so a second tap during the delay
            // is ignored; the runnable posted next restores it after delayMillis.
            targetView.isClickable = false
            targetView.postDelayed(ReenableClickRunnable(targetView), delayMillis)
        }
        // The input opens on every platform; only mobile gets the click lockout.
        openInputFor(binding.passwordActionView, PasswordInputAction(this@with))
    }
}
