/*
 * Saves two pages of one site's collection and checks they read back with page 1's items first. It
 * then saves page 1 alone again and checks that this clears the earlier pages rather than merging
 * with page 2.
 */
package tv.vhx.api.client.local

import org.junit.Assert.assertEquals
import org.junit.Test
import tv.vhx.api.models.video.Video
import tv.vhx.api.response.CollectionItemsPage

class VimeoOTTLocalStorageTest {

    /**
     * Builds a page of bare Videos that carry only their ids, in the order given.
     */
    private fun videos(vararg ids: Long) = CollectionItemsPage(ids.map { id -> Video().apply { this.id = id } })

    @Test
    fun readsAStoredCollectionBackInPageOrderAndStartsAgainAtPageOne() {
        val collection = VimeoOTTLocalStorage.withSite(1).collection(900)

        collection.saveItems(videos(7, 5), page = 1).blockingGet()
        collection.saveItems(videos(3, 1), page = 2).blockingGet()
        assertEquals(listOf(7L, 5L, 3L, 1L), collection.items().blockingGet().map { it.id })

        // Page 1 saved again drops page 2 as well, so the read gives 9 alone, not 9, 3, 1.
        collection.saveItems(videos(9), page = 1).blockingGet()
        assertEquals(listOf(9L), collection.items().blockingGet().map { it.id })
    }
}
