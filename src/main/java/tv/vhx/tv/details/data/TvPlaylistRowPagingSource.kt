package tv.vhx.tv.details.data

import androidx.leanback.widget.HeaderItem
import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.response.ItemsPage
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/**
 * A playlist's videos, reached from the playlist where it was itself reached from, so up next
 * follows the playlist.
 */
class TvPlaylistRowPagingSource(private val playlist: ItemContext<Collection>) :
    ItemsRowsPagingSource(HeaderItem(playlist.item.id, playlist.item.title), ContextParent.from(playlist)) {

    /**
     * Cards get the playlist, with its own parent, as their parent.
     */
    override suspend fun loadPage(page: Int): ItemsPage<out Item> = collectionItemsPage(playlist.item.id, page)
}
