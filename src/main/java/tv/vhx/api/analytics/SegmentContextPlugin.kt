/*
 * A Segment enrichment plugin that rewrites each event's context before it is sent. It copies the
 * existing context and adds an externalIds array. The array always has a vimeo_id entry and has an
 * sso_id entry only when SSO is enabled in preferences. For purchase-completed track events it
 * also adds a transaction object. The ids come from fields set by updateExternalIds, so each event
 * carries whatever was set last. The SKU and purchase context are read from the two constructor
 * lambdas at the moment a purchase event passes through.
 */
package tv.vhx.api.analytics

import com.segment.analytics.kotlin.core.Analytics
import com.segment.analytics.kotlin.core.BaseEvent
import com.segment.analytics.kotlin.core.TrackEvent
import com.segment.analytics.kotlin.core.platform.Plugin
import com.segment.analytics.kotlin.core.utilities.getDouble
import com.segment.analytics.kotlin.core.utilities.putAll
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray
import tv.vhx.VHXApplication

/**
 * Sets the context for all events. Specifically the userId, ssoId and other specific information
 * for the transaction object.
 */
class SegmentContextPlugin (private val getLastTappedInAppId : () -> String?, private val getPurchaseContextValue : () -> String?) : Plugin {

    /**
     * Declared lateinit, so reading it before it is assigned throws.
     */
    override lateinit var analytics: Analytics

    private var userId : String? = null
    private var ssoId : String? = null


    /**
     * Affects only events executed afterwards; null values make the matching entries omit "id".
     */
    fun updateExternalIds(userId : String?, ssoId: String?) {
        this.userId = userId
        this.ssoId = ssoId
    }

    override fun execute(event: BaseEvent): BaseEvent {
        event.context = buildJsonObject {
            // Copied first, so the keys written afterwards replace any same-named keys already in
            // the context.
            putAll(event.context)

            // Rebuilt on every event, so any incoming externalIds value is replaced, not merged.
            putJsonArray(EXTERNAL_IDS_KEY) {
                // Has vimeo user ID.
                add(vimeoExternalIdObject(userId))
                // Has SSO ID.
                if (VHXApplication.preferences.ssoEnabled) {
                    add(ssoExternalIdObject(ssoId))
                }
            }

            // Matched by event name string, so only track events named exactly
            // PURCHASE_COMPLETED.value get a transaction.
            if (event is TrackEvent && event.event == PlatformEventType.PURCHASE_COMPLETED.value) {
                // Read as a double and truncated: 42.0 becomes 42 and 42.9 also becomes 42. A
                // missing value stays null and is written as JSON null.
                val productId = event.properties.getDouble(TRANSACTION_PRODUCT_ID_KEY)
                put(TRANSACTION_KEY, transactionObject(productId?.toLong()))
            }
        }
        return event
    }

    /**
     * Type, collection and encoding are always present; "id" is added only when userId is
     * non-null.
     */
    private fun vimeoExternalIdObject(userId: String?) : JsonObject {
        return JsonObject(emptyMap<String, JsonElement>().toMutableMap().apply {
            this[EXTERNAL_IDS_TYPE_KEY] = JsonPrimitive(EXTERNAL_IDS_VIMEO_TYPE_VALUE)
            this[EXTERNAL_IDS_COLLECTION_KEY] = JsonPrimitive(EXTERNAL_IDS_COLLECTION_VALUE)
            this[EXTERNAL_IDS_ENCODING_KEY] = JsonPrimitive(EXTERNAL_IDS_ENCODING_VALUE)
            userId?.let {
                this[EXTERNAL_IDS_ID_KEY] = JsonPrimitive(it)
            }
        })
    }

    /**
     * Same shape as the Vimeo entry, differing only in its type value.
     */
    private fun ssoExternalIdObject(ssoId: String?) : JsonObject {
        return JsonObject(emptyMap<String, JsonElement>().toMutableMap().apply {
            this[EXTERNAL_IDS_TYPE_KEY] = JsonPrimitive(EXTERNAL_IDS_SSO_TYPE_VALUE)
            this[EXTERNAL_IDS_COLLECTION_KEY] = JsonPrimitive(EXTERNAL_IDS_COLLECTION_VALUE)
            this[EXTERNAL_IDS_ENCODING_KEY] = JsonPrimitive(EXTERNAL_IDS_ENCODING_VALUE)
            ssoId?.let {
                this[EXTERNAL_IDS_ID_KEY] = JsonPrimitive(it)
            }
        })
    }

    private fun transactionObject(productId : Long?) : JsonObject {
        return JsonObject(emptyMap<String, JsonElement>().toMutableMap().apply {
            this[TRANSACTION_PRODUCT_ID_KEY] =
                JsonPrimitive(productId)

            // Both lambdas are called at send time; a null result becomes JSON null.
            this[TRANSACTION_PRODUCT_SKU_KEY] =
                JsonPrimitive(getLastTappedInAppId())

            this[TRANSACTION_PURCHASE_CONTEXT] =
                JsonPrimitive(getPurchaseContextValue())

            // The SSO id, when set, is also copied into the transaction under "id".
            ssoId?.let {
                this["id"] = JsonPrimitive(it)
            }
        })
    }

    companion object {
        const val EXTERNAL_IDS_KEY = "externalIds"
        const val EXTERNAL_IDS_TYPE_KEY = "type"
        const val EXTERNAL_IDS_VIMEO_TYPE_VALUE = "vimeo_id"
        const val EXTERNAL_IDS_SSO_TYPE_VALUE = "sso_id"
        const val EXTERNAL_IDS_COLLECTION_KEY = "collection"
        const val EXTERNAL_IDS_COLLECTION_VALUE = "users"
        const val EXTERNAL_IDS_ENCODING_KEY = "encoding"
        const val EXTERNAL_IDS_ENCODING_VALUE = "none"
        const val EXTERNAL_IDS_ID_KEY = "id"
        const val TRANSACTION_KEY = "transaction"
        const val TRANSACTION_PRODUCT_ID_KEY = "product_id"
        const val TRANSACTION_PRODUCT_SKU_KEY = "product_sku"
        const val TRANSACTION_PURCHASE_CONTEXT = "purchase_context"
    }

    /**
     * Registered as an enrichment plugin, the stage in which Segment lets plugins modify events.
     */
    override val type: Plugin.Type = Plugin.Type.Enrichment
}
