/*
 * Checks what the Segment context plugin adds to an event's context: external ids for the user
 * and, while SSO is on, for the SSO account, plus a transaction block on "Order Completed". Each
 * event starts with an empty context, so everything asserted comes from the plugin.
 */
package tv.vhx.api.analytics

import com.segment.analytics.kotlin.core.TrackEvent
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.VHXApplication

@RunWith(RobolectricTestRunner::class)
class SegmentContextPluginTest {

    /**
     * The suppliers give the SKU and purchase context used in a transaction. The external ids are
     * the user id "42" and the SSO id "sso-7".
     */
    private val plugin = SegmentContextPlugin({ "monthly.sku" }, { PurchaseContext.Subscribe.value })
        .apply { updateExternalIds("42", "sso-7") }

    /**
     * Runs a track event with an empty context through the plugin and returns the context it
     * produced.
     */
    private fun contextOf(event: String, properties: JsonObject = JsonObject(emptyMap())): JsonObject =
        plugin.execute(TrackEvent(properties, event).apply { context = JsonObject(emptyMap()) }).context

    /**
     * Each external id has this same shape; only type and id differ.
     */
    private fun externalId(type: String, id: String) = buildJsonObject {
        put("type", type)
        put("collection", "users")
        put("encoding", "none")
        put("id", id)
    }

    @Test
    fun everyEventCarriesTheUserIdAndTheSsoIdWhileSsoIsEnabled() {
        // Before SSO is turned on, only the vimeo_id entry is present.
        assertEquals(buildJsonArray { add(externalId("vimeo_id", "42")) }, contextOf("Video Played")["externalIds"])

        VHXApplication.preferences.ssoEnabled = true
        val context = contextOf("Video Played")

        assertEquals(
            buildJsonArray {
                add(externalId("vimeo_id", "42"))
                add(externalId("sso_id", "sso-7"))
            },
            context["externalIds"]
        )
        // Events other than "Order Completed" get no transaction.
        assertNull(context["transaction"])
    }

    @Test
    fun orderCompletedCarriesTheTransaction() {
        // The product id goes in as the double 42.0 and must come out equal to the long 42, so the
        // plugin writes it in integer form.
        val context = contextOf("Order Completed", buildJsonObject { put("product_id", 42.0) })

        val transaction = buildJsonObject {
            put("product_id", 42L)
            put("product_sku", "monthly.sku")
            put("purchase_context", "subscribe")
            // The transaction id is the SSO id given to updateExternalIds.
            put("id", "sso-7")
        }
        assertEquals(transaction, context["transaction"])
    }
}
