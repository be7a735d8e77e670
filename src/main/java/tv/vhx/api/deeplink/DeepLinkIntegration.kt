package tv.vhx.api.deeplink

import android.app.Activity
import tv.vhx.util.DeepLinkHelper

/**
 * A deep-link SDK: started with the activity, it calls [init]'s onDeepLink with each link it resolves.
 */
interface DeepLinkIntegration {
    /**
     * The callback receives the link's parsed parameters, not the raw link.
     */
    fun init(activity: Activity, onDeepLink: (DeepLinkHelper.DeepLinkParameters) -> Unit)
}
