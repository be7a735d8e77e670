package tv.vhx.api.models.subscription

/**
 * The e-mail and password a new account signs in with.
 */
data class UserAuthentication(
    val email: String,
    val password: String
)
