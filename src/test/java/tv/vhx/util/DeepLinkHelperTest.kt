/*
 * Checks which DeepLinkParameters DeepLinkHelper.handleIntent reports through its callback. Links
 * with video, collection, both, or live_event in the query each give exactly one entry. A main
 * intent, or a link with none of those parameters, gives none.
 */
package tv.vhx.util

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.util.DeepLinkHelper.DeepLinkParameters

@RunWith(RobolectricTestRunner::class)
class DeepLinkHelperTest {

    /**
     * Gathers every object the callback receives, so an empty result and any repeated call both
     * show in the list; null is passed as the second argument.
     */
    private fun deepLinksOf(intent: Intent): List<DeepLinkParameters> =
        mutableListOf<DeepLinkParameters>().also { found -> DeepLinkHelper.handleIntent(intent, null) { found += it } }

    /**
     * Only the query varies; scheme, host and path stay fixed.
     */
    private fun linkTo(query: String) = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.vhx.tv/open?$query"))

    @Test
    fun linksToAVideoACollectionACollectionWithAVideoAndALiveEvent() {
        assertEquals(listOf(DeepLinkParameters(videoId = 34)), deepLinksOf(linkTo("video=34")))
        assertEquals(listOf(DeepLinkParameters(collectionId = 12)), deepLinksOf(linkTo("collection=12")))
        // Both ids must land in one entry, not two.
        assertEquals(listOf(DeepLinkParameters(collectionId = 12, videoId = 34)), deepLinksOf(linkTo("collection=12&video=34")))
        assertEquals(listOf(DeepLinkParameters(liveEventId = 5)), deepLinksOf(linkTo("live_event=5")))
    }

    @Test
    fun intentsWithoutALinkToAnItemAreIgnored() {
        assertEquals(emptyList<DeepLinkParameters>(), deepLinksOf(Intent(Intent.ACTION_MAIN)))
        // utm_source alone names no item, so nothing is reported.
        assertEquals(emptyList<DeepLinkParameters>(), deepLinksOf(linkTo("utm_source=mail")))
    }
}
