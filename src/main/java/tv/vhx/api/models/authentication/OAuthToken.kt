package tv.vhx.api.models.authentication

/**
 * What the service's OAuth token endpoint answers.
 */
data class OAuthToken(
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val userId: String? = null,
    val error: String? = null
)
