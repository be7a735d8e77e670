// Stand-in: the original switches the app to another API server named by a special sign-in. This
// one switches nothing and answers false, so [onSwitched] never runs and sign-in goes on as usual.
package tv.vhx.util

object SwitchApiBaseUrl {

    /**
     * Always returns false and never calls onSwitched.
     */
    @Suppress("UNUSED_PARAMETER")
    fun check(email: String, onSwitched: () -> Unit): Boolean = false
}
