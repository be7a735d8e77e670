/*
 * Only value reaches the backends, so a constant may be renamed freely while editing a string
 * changes what the backends record.
 */
package tv.vhx.api.analytics

/**
 * The events the app reports, each with the name it is sent under.
 */
enum class PlatformEventType(val value: String) {
    INSTALL("Application Installed"),
    /**
     * Sent by AnalyticsClient.sendScreenEvent.
     */
    SCREEN("Screen Viewed"),
    SEARCH("Products Searched"),
    SEARCH_ITEM_SELECTED("Search Item Selected"),
    SIGN_UP_STARTED("Sign Up Started"),
    COMMUNICATIONS_CONFIRMATION_OPT_OUT("Communications Confirmation Opt Out"),
    ACCOUNT_CREATED("Account Created"),
    AUTHENTICATION("Signed In"),
    /**
     * Sent by AnalyticsClient.setLastTappedSubscription.
     */
    SUBSCRIBE_TAPPED("Product Added"),
    PURCHASE_STARTED("Checkout Started"),
    PURCHASE_COMPLETED("Order Completed"),
    CONVERSION("Subscription Started"),
    NOTIFICATION_PROMPT_TRIGGERED("Notification Prompt Triggered"),
    NOTIFICATION_PROMPT_ACCEPTED("Notification Prompt Accepted"),
    NOTIFICATION_PROMPT_CLOSED("Notification Prompt Closed"),
    /**
     * Sent by AnalyticsClient.logPlaybackError.
     */
    PLAYBACK_ERROR("Playback Error"),
    WATCHLIST_ITEM_ADDED("Watchlist Item Added"),
    WATCHLIST_ITEM_REMOVED("Watchlist Item Removed")
}
