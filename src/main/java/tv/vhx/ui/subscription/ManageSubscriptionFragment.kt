/*
 * Shows the subscription settings screen, which tells the user where their subscription is managed
 * and, where possible, sets a button to open that store or site. onViewCreated reads the stored
 * subscription source from application preferences. It then picks a destination URL, or hides the
 * button, from that source and whether the device is a Fire tablet. Finally it sets the message
 * from the platform's account name and sends a screen analytics event. The bound views are
 * nullable, so each use goes through a safe call.
 */
package tv.vhx.ui.subscription

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.SubscriptionPlatform
import tv.vhx.extension.lazyBind
import tv.vhx.util.Branded
import tv.vhx.util.Device

class ManageSubscriptionFragment : Fragment() {

    private val manageSubscriptionButton by lazyBind<View>(R.id.manage_subscription_button)
    private val manageSubscriptionMessage by lazyBind<TextView>(R.id.manage_subscription_message)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_manage_subscriptions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing subscription info object gives a null source, which the first branch treats
        // the same as a web subscription.
        var source: String? = VHXApplication.preferences.userSubscriptionInfo?.subscriptionSource

        if (source == SubscriptionPlatform.WEB.platform || source == SubscriptionPlatform.API.platform || source == null) {

            manageSubscriptionButton?.setupClickToOpen(SITE_DOMAIN_URI)

        } else if (source == SubscriptionPlatform.ANDROID.platform || source == SubscriptionPlatform.ANDROID_TV.platform) {

            if (Device.isFireTablet) {
                // device is a Fire tablet, subscription is through Google
                manageSubscriptionButton?.visibility = View.INVISIBLE
            } else {
                // device is something other than a Fire tablet
                manageSubscriptionButton?.setupClickToOpen(GOOGLE_PLAY_SUBS_URI)
            }

        } else if (source == SubscriptionPlatform.FIRE_TABLET.platform || source == SubscriptionPlatform.FIRE_TV.platform) {

            if (Device.isFireTablet) {
                // device is a Fire tablet, so subscription is probably through Amazon
                manageSubscriptionButton?.setupClickToOpen(AMAZON_STORE_SUBS_URI)
            } else {
                // device is something other than a Fire tablet
                manageSubscriptionButton?.visibility = View.INVISIBLE
            }

        } else {

            // Any source string not matched above has no known place to manage it. INVISIBLE hides
            // the button but keeps its layout space.
            manageSubscriptionButton?.visibility = View.INVISIBLE

        }

        // set the UI message for the platform
        val accountName = SubscriptionPlatform.fromPlatform(source)?.accountName
        // fromPlatform may return null for an unknown or null source, and the generic web message
        // is then shown.
        manageSubscriptionMessage?.setupTextForPlatform(accountName)

        // track the screen analytics event
        AnalyticsClient.sendScreenEvent(Screen.SETTINGS_MANAGE_SUBSCRIPTION)
    }

    private fun TextView.setupTextForPlatform(accountName: String?) {

        // Null, web and API account names all share one generic message. Any other name is
        // inserted into the platform template through String.format.
        text = if (accountName == null || accountName == SubscriptionPlatform.WEB.accountName || accountName == SubscriptionPlatform.API.accountName) {
            getString(R.string.settings_manage_subscription_web_message_text)
        } else {
            val subscriptionMessage = getString(R.string.settings_manage_subscription_platforms_message_text)
            String.format(subscriptionMessage, accountName)
        }

    }

    private fun View.setupClickToOpen(url: String) {
        // The listener is given this view, a one-second interval converted to 1000 ms, the
        // fragment and the target URL.
        ClickToOpenListener(this, TimeUnit.SECONDS.toMillis(1), this@ManageSubscriptionFragment, url).also {
            setOnClickListener(it)
        }
    }

    companion object {
        /**
         * This is built once when the companion object initializes, by prefixing the branded site
         * domain with https.
         */
        val SITE_DOMAIN_URI = "https://" + Branded.siteDomain
        const val AMAZON_STORE_SUBS_URI = "http://www.amazon.com/gp/mas/your-account/myapps/yoursubscriptions"
        const val GOOGLE_PLAY_SUBS_URI = "https://play.google.com/store/account/subscriptions"
    }
}
