package tv.vhx.ui.subscription.stepviews.signin

/**
 * What the TV sign-in step does with a typed password: signs in with it.
 */
class PasswordInputAction(private val stepFragment: TvSignInStepFragment) : (String) -> Unit {
    /**
     * Called with each typed password; signIn rejects an empty one.
     */
    override fun invoke(password: String) = stepFragment.signIn(password)
}
