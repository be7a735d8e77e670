package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName

/**
 * How a collection's items are drawn, with the width-to-height ratio of their images.
 */
enum class ThumbnailType(val value: String, val aspectRatio: Float) {
    /**
     * The ratio is width over height: DEFAULT is about 1.78 and VERTICAL about 0.67.
     */
    @SerializedName("default") DEFAULT("default", 16f / 9f),
    @SerializedName("square") SQUARE("square", 1f),
    @SerializedName("vertical") VERTICAL("vertical", 2f / 3f);

    /**
     * A type as a string, to keep it in a bundle; a missing or unknown string reads as [DEFAULT].
     */
    class Converter {
        /**
         * Never returns null; the match is case-sensitive.
         */
        fun fromString(value: String?): ThumbnailType = entries.firstOrNull { it.value == value } ?: DEFAULT

        fun toString(type: ThumbnailType): String = type.value
    }
}
