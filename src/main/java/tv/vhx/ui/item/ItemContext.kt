package tv.vhx.ui.item

import com.valrebex.player.ott.models.Item

/**
 * An item with where it was reached from.
 */
data class ItemContext<T : Item>(val item: T, val parent: ContextParent? = null)
