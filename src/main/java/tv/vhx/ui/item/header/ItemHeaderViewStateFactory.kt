package tv.vhx.ui.item.header

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.controllers.ItemActionsController
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/**
 * The header of an item's details: the title under its series' name, with the season and episode
 * numbers, and the options button when the item has actions.
 */
object ItemHeaderViewStateFactory {

    fun from(itemContext: ItemContext<*>, onAction: (ItemHeaderView.State.Action) -> Unit): ItemHeaderView.State {
        val item = itemContext.item
        // Only a MetadataHolder gives a parent name and season and episode numbers; other items
        // show just the title.
        val metadata = (item as? MetadataHolder)?.metadata
        // Season then episode, each included only when its number is known.
        val subtitle = listOfNotNull(
            metadata?.season?.number?.let { VHXApplication.getString(R.string.general_item_detail_season_number_suffix_text, it) },
            metadata?.season?.episodeNumber?.let { VHXApplication.getString(R.string.general_item_detail_episode_number_suffix_text, it) },
        )
        // Options stay hidden for an item reached from a pre-order product, even when it has
        // unlocked actions.
        return ItemHeaderView.State(
            parent = metadata?.parentName,
            title = item.title.orEmpty(),
            subtitle = subtitle,
            showOptionsButton = ItemActionsController.getUnlockedActions(itemContext).isNotEmpty() &&
                (itemContext.parent as? ContextParent.Product)?.isPreorder != true,
            actionHandler = onAction,
        )
    }
}
