/*
 * Names the kinds of collection. Each value uses the same text as its Gson name and as its value,
 * so JSON parsing and from() match the same strings.
 */
package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName

enum class CollectionType(val value: String) {
    @SerializedName("series") SERIES("series"),
    @SerializedName("season") SEASON("season"),
    @SerializedName("movie") MOVIE("movie"),
    @SerializedName("playlist") PLAYLIST("playlist"),
    @SerializedName("category") CATEGORY("category");

    companion object {
        /**
         * Null for a null or unknown type.
         */
        fun from(value: String?): CollectionType? = values().firstOrNull { it.value == value }
    }
}
