package tv.vhx.tv.details.row

import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.DetailsOverviewRow
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToAction

/**
 * The head of an item's details: the item, with its calls to action and, for a signed-in user, the
 * My List action as its actions.
 */
class ItemDetailsOverviewRow(val itemContext: ItemContext<*>) : DetailsOverviewRow(itemContext) {

    /**
     * Kept so that an action's id, which is its index here, leads back to its call to action.
     */
    private var callToActions: List<CallToAction> = emptyList()

    init {
        // The row gets its own adapter so that updateActions can cast it and replace its items.
        actionsAdapter = ArrayObjectAdapter()
    }

    /**
     * Shows [ctaList] as the actions, then the My List action unless [isOnMyList] is unknown.
     */
    fun updateActions(ctaList: List<CallToAction>, isOnMyList: Boolean?) {
        callToActions = ctaList
        // Calls to action take ids 0, 1, 2… by position. The My List action comes last with id -1,
        // so the ids never clash.
        val actions = ctaList.mapIndexed { index, cta -> Action(index.toLong(), VHXApplication.getString(cta.title)) } +
            listOfNotNull(isOnMyList?.let { onList ->
                val label = if (onList) R.string.general_actions_remove_from_my_list_button else R.string.general_actions_add_to_my_list_button
                Action(MY_LIST_ACTION_ID, VHXApplication.getString(label))
            })
        (actionsAdapter as ArrayObjectAdapter).setItems(actions, null)
    }

    /** The call to action shown as [action]; null for the My List action. */
    fun callToActionFor(action: Action): CallToAction? = callToActions.getOrNull(action.id.toInt())

    companion object {
        // Negative, so getOrNull on the call-to-action list always returns null for it.
        const val MY_LIST_ACTION_ID = -1L
    }
}
