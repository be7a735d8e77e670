/*
 * Links each platform identifier string to an account name. Several platforms share one name; for
 * example, API and WEB both give Web.
 */
package tv.vhx.api.models

enum class SubscriptionPlatform(val platform: String, val accountName: String) {
    WEB("web", "Web"),
    API("api", "Web"),
    ANDROID("android", "Google Play"),
    ANDROID_TV("android-tv", "Google Play"),
    IOS("ios", "Apple"),
    TVOS("tvos", "Apple"),
    FIRE_TV("fire-tv", "Amazon"),
    FIRE_TABLET("fire-tablet", "Amazon"),
    ROKU("roku", "Roku"),
    TIZEN_TV("tizen-tv", "Samsung"),
    UWP("uwp", "Microsoft");



    companion object {

        /**
         * Exact, case-sensitive match on platform; null or an unknown string returns null.
         */
        fun fromPlatform(platform: String?): SubscriptionPlatform? {
            return SubscriptionPlatform.values().firstOrNull { it.platform == platform }
        }

    }
}
