package tv.vhx.api.models.collection

import com.valrebex.player.ott.models.Item

/**
 * A collection of the catalogue: a series, a season, a movie, a playlist or a category.
 */
data class Collection(
    override val id: Long = 0,
    override val title: String? = null,
    val type: CollectionType? = null,
    val itemsCount: Int = 0
) : Item
