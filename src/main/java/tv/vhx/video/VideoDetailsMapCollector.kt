/*
 * Wraps a downstream collector so that each emitted paging value is turned into list items, with a
 * header in front, before it is passed on. The header is a collapsed sort header when the current
 * item is the latest live event video; otherwise it is the up-next header.
 */
package tv.vhx.video

import androidx.paging.PagingData

import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo

import kotlinx.coroutines.flow.FlowCollector

import tv.vhx.api.models.video.isLiveEventLatest
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.listing.insertListHeader
import tv.vhx.ui.item.listing.toListItemPagingData
import tv.vhx.ui.item.listing.header.ItemsListHeader

internal class VideoDetailsMapCollector<T : Any>(
    private val collector: FlowCollector<Any>,
    private val model: VideoDetailsViewModel,
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // As first step, insert the item header
        val context: ItemContext<*>? = model._videoContext.value

        val isLatestLive = (context?.item as? OttVideo)?.isLiveEventLatest() == true
        // The value must be PagingData, or this cast throws.
        val pagingData = value as PagingData<Item>
        val listHeader = if (isLatestLive) {
            // isLatestLive is true only when the context is non-null, so the assertion holds here.
            ItemsListHeader.SortListHeader(context!!.item, collapsed = true)
        } else {
            ItemsListHeader.UpNextHeader
        }

        val listItems = pagingData
            .toListItemPagingData(context?.let { ContextParent.from(it) })
            .insertListHeader(listHeader)

        collector.emit(value = listItems)
    }
}
