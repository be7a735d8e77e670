package tv.vhx.api.models.subscription

/**
 * What a new account tells about its user besides how they sign in.
 */
data class NewUserSettings(
    val name: String,
    val marketingOptIn: Boolean
)
