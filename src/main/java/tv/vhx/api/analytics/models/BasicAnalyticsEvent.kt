package tv.vhx.api.analytics.models

/**
 * A platform event reduced to what third-party backends are told about it.
 */
sealed class BasicAnalyticsEvent

/**
 * Carries only the screen's name.
 */
data class ScreenAnalyticsEvent(val screenName: String) : BasicAnalyticsEvent()

data class SearchAnalyticsEvent(val searchQuery: String) : BasicAnalyticsEvent()

/**
 * This event and the login event carry no data, so they are objects.
 */
data object RegisteredAnalyticsEvent : BasicAnalyticsEvent()

data object LoginAnalyticsEvent : BasicAnalyticsEvent()
