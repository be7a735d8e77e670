package tv.vhx.settings

import tv.vhx.VHXApplication
import tv.vhx.api.models.SubscriptionPlatform
import tv.vhx.controllers.UserController
import tv.vhx.util.Branded
import tv.vhx.util.Device

object DeleteAccountHelper {

    /**
     * Whether "Delete Account" may be offered. Always allowed for free apps and non-subscribers.
     * A subscriber may only delete from the store platform the subscription was purchased on.
     * If subscription info isn't available, hide the option.
     */
    fun canDeleteAccount(): Boolean {
        val isFree = Branded.isFree
        // The variable starts true so free apps and non-subscribers fall through and are allowed;
        // inside the branch it is reused to mean "running on an Amazon device" before being
        // overwritten with the final answer.
        var isSubscriber = true
        if (!isFree && UserController.isSubscriber) {
            // Check if running on an Amazon device
            isSubscriber = tv.vhx.util.Device.isFireTablet || tv.vhx.util.Device.isFireTv

            val userSubscriptionInfo = VHXApplication.preferences.userSubscriptionInfo
            // Allow delete if an app purchase was made from this device i.e. subscriptionSource matches the Platform
            val userSubscriptionPlatform = userSubscriptionInfo?.subscriptionSource
            val isAndroidSubscription =
                userSubscriptionPlatform == SubscriptionPlatform.ANDROID.platform ||
                    userSubscriptionPlatform == SubscriptionPlatform.ANDROID_TV.platform
            val isAmazonSubscription =
                userSubscriptionPlatform == SubscriptionPlatform.FIRE_TV.platform ||
                    userSubscriptionPlatform == SubscriptionPlatform.FIRE_TABLET.platform

            // Allow on Android if the user's active subscription is from Android.
            // Allow on Amazon if the user's active subscription is from Amazon.
            if (!isSubscriber) {
                // Not an Amazon device, so only an Android or Android TV purchase permits
                // deletion.
                isSubscriber = isAndroidSubscription // on Android, allow only if it's an Android subscription
            } else {
                // On a Fire tablet or Fire TV, only a Fire TV or Fire tablet purchase permits
                // deletion.
                isSubscriber = isAmazonSubscription // on Amazon, allow only if it's from Amazon
            }
        }

        return isSubscriber
    }
}
