package tv.vhx.util

/**
 * A screen the home activity tells when the user signs in or out.
 */
interface AuthenticationObserver {
    /**
     * Called with true after a sign-in and false after a sign-out.
     */
    fun onAuthenticateStateChanged(isAuthenticated: Boolean)
}
