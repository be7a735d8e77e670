package tv.vhx.tv.adapter

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.Presenter
import com.valrebex.player.ott.models.Item
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/**
 * The cards of one row.
 */
class ItemsRowAdapter(presenter: Presenter) : ArrayObjectAdapter(presenter) {

    /**
     * Adds [items] as cards reached from [parent], each at its place in the row.
     */
    fun addItems(items: List<Item>, parent: ContextParent?) {
        // Indexes continue after the cards already there. With 3 cards, new items get itemIndex 3,
        // 4, and so on. Without a parent, no card gets an index.
        val first = size()
        addAll(first, items.mapIndexed { index, item ->
            CardPresenter.CardItem.Item(ItemContext(item, parent?.copy(itemIndex = first + index)))
        })
    }
}
