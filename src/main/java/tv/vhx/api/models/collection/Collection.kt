package tv.vhx.api.models.collection

import com.valrebex.player.ott.models.Item

/**
 * A collection of the catalogue: a series, a season, a movie, a playlist or a category.
 */
class Collection : Item {
    override var id: Long = 0
    override var title: String? = null
    var type: CollectionType? = null
    var itemsCount: Int = 0
}

/**
 * One of the user's own lists shown as a collection (resume -1, my list -2, purchases -3).
 */
fun systemCollection(id: Long, itemsCount: Int, title: String? = null): Collection = Collection().also {
    it.id = id
    it.itemsCount = itemsCount
    it.title = title
}
