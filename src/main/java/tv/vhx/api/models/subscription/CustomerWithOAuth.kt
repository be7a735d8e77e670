package tv.vhx.api.models.subscription

import tv.vhx.api.models.authentication.OAuthToken

/**
 * The customer a store purchase belongs to, with a token to sign them in.
 */
data class CustomerWithOAuth(
    val email: String? = null,
    val oauthToken: OAuthToken? = null
)
