package tv.vhx.api.models.authentication

/**
 * A code that links a TV to an account: the user types it on the brand's website. It expires after
 * [expiresIn] seconds; the app asks every [interval] seconds whether it was linked.
 */
data class ActivationCode(
    val code: String = "",
    val expiresIn: Long = 0,
    val interval: Long = 0
)
