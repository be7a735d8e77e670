package tv.vhx.api.models.authentication

/**
 * How the service answers a sign-in with a password.
 */
object AuthenticationResponse {

    /**
     * Sealed, so a when over it can cover both outcomes without an else branch.
     */
    sealed class Result {
        /**
         * The user is signed in.
         */
        object Authenticated : Result()

        /**
         * A sign-in link went to the user's e-mail instead.
         */
        object MagicLink : Result()
    }
}
