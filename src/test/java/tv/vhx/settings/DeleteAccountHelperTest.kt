/*
 * Stores a subscription state in the preferences and checks DeleteAccountHelper.canDeleteAccount
 * against each SubscriptionPlatform, before and after the device manufacturer is changed, since
 * the expected answers depend on which store the device belongs to.
 */
package tv.vhx.settings

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import tv.vhx.VHXApplication
import tv.vhx.api.models.SubscriptionPlatform
import tv.vhx.api.models.subscription.UserSubscriptionInfo

@RunWith(RobolectricTestRunner::class)
class DeleteAccountHelperTest {

    private fun canDeleteWith(subscribed: Boolean, platform: SubscriptionPlatform?): Boolean {
        // The second argument is always the opposite of subscribed, and a null platform passes a
        // null platform string.
        VHXApplication.preferences.userSubscriptionInfo = UserSubscriptionInfo(subscribed, !subscribed, platform?.platform)
        return DeleteAccountHelper.canDeleteAccount()
    }

    @Test
    fun aSubscriberDeletesOnlyFromTheStoreTheyBoughtFrom() {
        // Without a subscription, deletion is expected to be allowed whatever the platform.
        assertEquals(true, canDeleteWith(subscribed = false, platform = null))
        assertEquals(true, canDeleteWith(subscribed = true, platform = SubscriptionPlatform.ANDROID_TV))
        assertEquals(false, canDeleteWith(subscribed = true, platform = SubscriptionPlatform.WEB))
        assertEquals(false, canDeleteWith(subscribed = true, platform = SubscriptionPlatform.FIRE_TV))

        // After the manufacturer changes, FIRE_TABLET is expected to allow deletion and ANDROID to
        // refuse it, the reverse of how the default device treats stores.
        ShadowBuild.setManufacturer("Amazon")
        assertEquals(true, canDeleteWith(subscribed = true, platform = SubscriptionPlatform.FIRE_TABLET))
        assertEquals(false, canDeleteWith(subscribed = true, platform = SubscriptionPlatform.ANDROID))
    }
}
