package tv.vhx.util

import android.content.Intent
import androidx.fragment.app.Fragment
import tv.vhx.ui.item.ContextParent

object DeepLinkHelper {

    private const val COLLECTION_KEY = "collection"
    private const val VIDEO_KEY = "video"
    private const val LIVE_EVENT_KEY = "live_event"

    data class DeepLinkParameters(
        val collectionId: Long? = null,
        val videoId: Long? = null,
        val liveEventId: Long? = null,
        val contextParent: ContextParent? = null
    )

    /**
     * Reads the intent's link, whose query names the item under the keys the deep-link SDKs use
     * (e.g. `?collection=12&video=34`, `?live_event=5`), and hands it to [onDeepLink]. An intent with
     * no link, or a link naming no item, is ignored.
     */
    fun handleIntent(intent: Intent, searchFragment: Fragment?, onDeepLink: (DeepLinkParameters) -> Unit) {
        /**
         * Opaque URIs such as mailto: have no query, and getQueryParameter throws on them.
         */
        val link = intent.data?.takeIf { it.isHierarchical } ?: return
        /**
         * A value that is not numeric becomes null, so "?video=abc" names no video.
         */
        val parameters = DeepLinkParameters(
            collectionId = link.getQueryParameter(COLLECTION_KEY)?.toLongOrNull(),
            videoId = link.getQueryParameter(VIDEO_KEY)?.toLongOrNull(),
            liveEventId = link.getQueryParameter(LIVE_EVENT_KEY)?.toLongOrNull()
        )
        /**
         * When all ids are null this equals the default instance, and nothing is called.
         */
        if (parameters != DeepLinkParameters()) {
            onDeepLink(parameters)
        }
    }
}
