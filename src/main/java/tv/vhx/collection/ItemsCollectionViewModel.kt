package tv.vhx.collection

import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/**
 * The entries of the list under an item's details.
 */
object ItemsCollectionViewModel {
    class Item(val itemContext: ItemContext<com.valrebex.player.ott.models.Item>)
}

/**
 * Gives each listed item the parent it was reached from: the picked season (under its series) for
 * a series, else the item whose details are shown.
 */
class ItemsListPagerTransform<T : Any>(private val viewModel: ItemDetailsViewModel) : suspend (T) -> ItemsCollectionViewModel.Item {
    override suspend fun invoke(value: T): ItemsCollectionViewModel.Item {
        val shown = viewModel.itemContext.value
        val parent = shown?.let { ContextParent.from(it) }
        val seasonId = viewModel.selectedSeasonId
        // A series lists the picked season's episodes, so each entry's parent is that season
        // nested under the series. Without a picked season, the shown item itself is the parent.
        val listParent = if (parent is ContextParent.Collection.Series && seasonId != null) {
            ContextParent.Collection.Season(seasonId, null, parent)
        } else {
            parent
        }
        // A value that is not an Item throws ClassCastException here.
        return ItemsCollectionViewModel.Item(ItemContext(value as com.valrebex.player.ott.models.Item, listParent))
    }
}
