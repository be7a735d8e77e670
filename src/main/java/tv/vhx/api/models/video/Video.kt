package tv.vhx.api.models.video

import com.valrebex.player.ott.models.video.OttVideo

/**
 * A video of the site's catalogue.
 */
open class Video : OttVideo() {
    /**
     * The products that unlock this video; null when the API gave none.
     */
    var productIds: List<Long>? = null
}
