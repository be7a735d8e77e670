/*
 * Base click handler for Leanback card rows. A subclass supplies the navigation controller and the
 * router, and onItemClicked does the rest. A click on a card item first sends analytics, then
 * routes. Analytics go out even when no navigation controller is set. Subclasses may override
 * sendItemSelectedAnalytics to report other screens.
 */
package tv.vhx.tv

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.presenter.CardPresenter

/**
 * Opens a selected card's item through [itemRouter] with [navigationController]: a video plays,
 * anything else shows its details; an extra file the user may not open leads to its gate.
 */
abstract class OnCardItemViewClickedListener : OnItemViewClickedListener {

    /**
     * Both are read at click time, so they may be set or cleared after the listener is attached.
     */
    abstract var navigationController: NavigationController?

    abstract var itemRouter: ItemRouter?

    override fun onItemClicked(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?,
    ) {
        // Other card kinds and nulls are ignored.
        val cardItem = item as? CardPresenter.CardItem.Item ?: return
        // The item's position is known only when the row is a ListRow backed by an
        // ArrayObjectAdapter that holds the item. Otherwise it is null, and null is sent as is.
        val indexOnRow = ((row as? ListRow)?.adapter as? ArrayObjectAdapter)?.indexOf(cardItem)?.takeIf { it >= 0 }
        sendItemSelectedAnalytics(cardItem, indexOnRow)

        val navigationController = navigationController ?: return
        itemRouter?.route(navigationController, cardItem.itemContext)
    }

    /**
     * A search result tells its place on its row.
     */
    open fun sendItemSelectedAnalytics(cardItem: CardPresenter.CardItem.Item, indexOnRow: Int?) {
        // Only clicks on the search screen are reported.
        if (itemRouter?.screen != Screen.SEARCH) return
        // Any item that is not an OttVideo is reported as a collection, but only a Collection
        // supplies a collection title.
        val item = cardItem.itemContext.item
        AnalyticsClient.sendEvent(
            type = PlatformEventType.SEARCH_ITEM_SELECTED,
            screen = Screen.SEARCH,
            itemId = item.id,
            itemType = if (item is OttVideo) AnalyticsItemType.Video else AnalyticsItemType.Collection,
            indexOnRow = indexOnRow,
            videoTitle = (item as? OttVideo)?.title,
            collectionTitle = (item as? Collection)?.title,
        )
    }
}
