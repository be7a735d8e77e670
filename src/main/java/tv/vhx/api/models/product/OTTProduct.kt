package tv.vhx.api.models.product

import com.valrebex.player.ott.models.Item

/**
 * A product of the site (TVOD): a set of items one buys or rents.
 */
open class OTTProduct : Item {
    override var id: Long = 0
    override var title: String? = null
}
