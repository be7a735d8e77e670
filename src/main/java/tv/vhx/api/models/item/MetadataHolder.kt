package tv.vhx.api.models.item

import com.valrebex.player.ott.models.video.metadata.Metadata

/**
 * An item with cast, crew and tags to show and to search by.
 */
interface MetadataHolder {
    /**
     * Null when the item carries no metadata.
     */
    val metadata: Metadata?
}
