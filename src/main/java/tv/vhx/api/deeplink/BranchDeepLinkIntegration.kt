/*
 * Starts a Branch session for the activity's launch intent. When the session reports Branch link
 * parameters, it passes any collection, video and live event ids found in them to onDeepLink.
 */
package tv.vhx.api.deeplink

import android.app.Activity
import io.branch.referral.Branch
import tv.vhx.extension.debugLog
import tv.vhx.util.DeepLinkHelper

class BranchDeepLinkIntegration: DeepLinkIntegration {

    override fun init(activity: Activity, onDeepLink: (DeepLinkHelper.DeepLinkParameters) -> Unit) {
        // Initialize the Branch SDK
        Branch.getAutoInstance(activity.applicationContext)

        // Errors are only logged, and parameters flagged +non_branch_link are skipped, so neither
        // case calls onDeepLink.
        Branch.sessionBuilder(activity)
            .withCallback { referringParams, error ->
                if (error != null) {
                    val errorMessage = "Branch Error: ${error.message}"
                    activity.debugLog(errorMessage)
                    return@withCallback
                }

                try {
                    if (referringParams != null && !referringParams.has("+non_branch_link")) {
                        // Each key is read on its own, so several ids can be non-null at once. A
                        // value that is not a number makes getLong throw, and the catch below
                        // turns that into a stack trace with no callback.
                        val collectionId = if (referringParams.has("collection")) referringParams.getLong("collection") else null

                        val videoId = if (referringParams.has("video")) referringParams.getLong("video") else null

                        val liveEventId = if (referringParams.has("live_event")) referringParams.getLong("live_event") else null

                        val deepLinkParams = DeepLinkHelper.DeepLinkParameters(
                            collectionId = collectionId,
                            videoId = videoId,
                            liveEventId = liveEventId
                        )

                        onDeepLink(deepLinkParams)
                    }
                } catch(exception: Exception) {
                    exception.printStackTrace()
                }
            }
            .withData(activity.intent.data)
            .init()
    }

}
