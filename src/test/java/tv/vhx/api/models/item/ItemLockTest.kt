/*
 * Checks how ItemContext.isLocked decides access for two videos, a product and a series. It draws
 * on two shared sources: the unlocked product ids in AccessApiClient and the subscription info in
 * the app's preferences. Everything starts locked. Unlocking product 201 opens only what belongs
 * to it, and a subscription opens the rest.
 */
package tv.vhx.api.models.item

import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.live.LiveEventVideo
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.subscription.UserSubscriptionInfo
import tv.vhx.api.models.video.Video
import tv.vhx.ui.item.ItemContext

@RunWith(RobolectricTestRunner::class)
class ItemLockTest {

    private val freeOfProducts = RestClient.gson.fromJson("""{"id": 2, "product_ids": []}""", Video::class.java)
    private val inProduct = RestClient.gson.fromJson("""{"id": 8, "product_ids": [201]}""", Video::class.java)
    private val product = RestClient.gson.fromJson("""{"id": 201}""", OTTProduct::class.java)
    private val series = Collection(103, "Northern Lights")

    /**
     * The unlocked set is static and outlives a test, so it is emptied after each one.
     */
    @After
    fun forgetProducts() {
        AccessApiClient.unlockedProductIdsLiveData.value = emptySet()
    }

    @Test
    fun anItemIsLockedUntilASubscriptionOrOneOfItsProductsOpensIt() {
        listOf(freeOfProducts, inProduct, product, series).forEach { assertTrue(ItemContext(it).isLocked()) }

        AccessApiClient.unlockedProductIdsLiveData.value = setOf(201L)
        assertFalse(ItemContext(inProduct).isLocked())
        // A LiveEventVideo that wraps the video in product 201 is opened by that same product.
        assertFalse(ItemContext(LiveEventVideo(inProduct, LiveEvent(301))).isLocked())
        assertFalse(ItemContext(product).isLocked())
        // A video with an empty product_ids list is opened by no product.
        assertTrue(ItemContext(freeOfProducts).isLocked())

        VHXApplication.preferences.userSubscriptionInfo = UserSubscriptionInfo(subscribed = true, neverSubscribed = false)
        // With a subscription, both the video with no products and the series open.
        listOf(freeOfProducts, series).forEach { assertFalse(ItemContext(it).isLocked()) }
    }
}
