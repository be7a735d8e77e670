package tv.vhx.api.models.site

/**
 * The site's settings that the app follows.
 */
data class SiteConfig(
    val browsingEnabled: Boolean = true,
    val continueWatchingExpirationDays: Long = 30
)
