/*
 * Turns AppsFlyer deep link results into DeepLinkParameters for the app. init subscribes a
 * listener once. For each found link, the kind comes from deepLinkValue and the id from
 * deep_link_sub1, and the matching one of three ids is passed to onDeepLink with the other two
 * null.
 */
package tv.vhx.api.deeplink

import android.app.Activity
import com.appsflyer.AppsFlyerLib
import com.appsflyer.deeplink.DeepLinkListener
import com.appsflyer.deeplink.DeepLinkResult
import tv.vhx.util.DeepLinkHelper

class AppsFlyerOneLinkIntegration: DeepLinkIntegration {

    override fun init(activity: Activity, onDeepLink: (DeepLinkHelper.DeepLinkParameters) -> Unit) {
        AppsFlyerLib.getInstance().subscribeForDeepLink(object : DeepLinkListener {
            override fun onDeepLinking(deepLinkResult: DeepLinkResult) {

                // Only FOUND results reach the callback; any other status is dropped without a
                // call.
                when (deepLinkResult.status) {
                    DeepLinkResult.Status.FOUND -> {
                        val deepLinkObj = deepLinkResult.deepLink

                        // the id of the linked item, whichever kind it is; one that is not a
                        // number links to nothing
                        val linkedId: Long? = deepLinkObj.getStringValue("deep_link_sub1")?.toLongOrNull()

                        // These are declared without values so the compiler checks that every
                        // branch below assigns all three exactly once. Any new kind added there
                        // must set all three.
                        val collectionId: Long?
                        val videoId: Long?
                        val liveEventId: Long?

                        when(deepLinkObj.deepLinkValue) {
                            "collection" -> {
                                collectionId = linkedId
                                videoId = null
                                liveEventId = null
                            }

                            "video" -> {
                                videoId = linkedId
                                collectionId = null
                                liveEventId = null
                            }

                            "live_event" -> {
                                liveEventId = linkedId
                                collectionId = null
                                videoId = null
                            }

                            else -> {
                                collectionId = null
                                videoId = null
                                liveEventId = null
                            }
                        }

                        // For example, value "video" with sub1 "42" gives videoId 42. An unknown
                        // value, or sub1 "abc", gives all three as null, and the callback is still
                        // made.
                        val deepLinkParams = DeepLinkHelper.DeepLinkParameters(
                            collectionId = collectionId,
                            videoId = videoId,
                            liveEventId = liveEventId
                        )

                        onDeepLink(deepLinkParams)
                    }

                    else -> {}
                }
            }
        })
    }
}
