/*
 * Parses Collection JSON with the app's shared Gson and checks two derived values. The thumbnail
 * type falls back to DEFAULT when it is missing or unknown, and the items text is singular only
 * for a count of one.
 */
package tv.vhx.api.models.collection

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.api.RestClient

@RunWith(RobolectricTestRunner::class)
class CollectionTest {

    private fun collection(json: String) = RestClient.gson.fromJson(json, Collection::class.java)

    @Test
    fun aCollectionWithoutAKnownThumbnailTypeIsDrawnAsTheDefault() {
        assertEquals(ThumbnailType.SQUARE, collection("""{"id": 107, "thumbnail_type": "square"}""").thumbnailTypeOrDefault)
        assertEquals(ThumbnailType.DEFAULT, collection("""{"id": 106}""").thumbnailTypeOrDefault)

        val converter = ThumbnailType.Converter()
        // Every entry must survive a round trip through the converter's toString and fromString.
        ThumbnailType.entries.forEach { assertEquals(it, converter.fromString(converter.toString(it))) }
        assertEquals(ThumbnailType.DEFAULT, converter.fromString(null))
        // An unrecognised name gives DEFAULT instead of failing.
        assertEquals(ThumbnailType.DEFAULT, converter.fromString("panorama"))
    }

    @Test
    fun itemsAreCountedInTheSingularForOne() {
        assertEquals("1 item", collection("""{"id": 107, "items_count": 1}""").getFormattedItemsText())
        assertEquals("4 items", collection("""{"id": 107, "items_count": 4}""").getFormattedItemsText())
    }
}
