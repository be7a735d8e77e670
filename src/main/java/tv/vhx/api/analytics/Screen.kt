package tv.vhx.api.analytics

/**
 * A screen as Segment names it ([segmentValue], null for screens Segment is not told about) and as
 * the Big Picture events name it ([vxValue]).
 */
enum class Screen(val segmentValue: String?, val vxValue: String) {
    /**
     * With no Segment name, SCREEN events for NONE are never sent to Segment.
     */
    NONE(null, "none"),
    WELCOME_GATE("Welcome Gate", "welcome_gate"),
    LOGIN("Login", "login"),
    ACCOUNT_CREATION("Account Creation", "account_creation"),
    PLAN_SELECTION("Plan Selection", "plan_selection"),
    RENEWAL_GATE("Renewal Gate", "renewal_gate"),
    ROADBLOCK("Roadblock", "roadblock"),
    PARENTAL_GATE("Parental Gate", "parental_gate"),
    CONCURRENT_LIMIT("Concurrent Limit", "concurrent_limit"),
    SEARCH("Search", "search"),
    METADATA_SEARCH("Metadata Search", "metadata_search"),
    COLLECTION_DETAIL("Collection Detail", "collection"),
    /**
     * VIDEO_MOBILE and VIDEO_TV_DETAIL share the vxValue "video", so VX cannot tell them apart.
     */
    VIDEO_MOBILE("Video", "video"),
    VIDEO_TV_DETAIL("Video Detail", "video"),
    MY_LIST("My List", "my_list"),
    PURCHASES("Purchases", "purchases"),
    HELP_CENTER("Help Center", "help_center"),
    SETTINGS_MANAGE_SUBSCRIPTION("Manage Subscription", "manage_subscription")
}
