package tv.vhx.tv.details.data

import androidx.leanback.widget.HeaderItem
import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.response.ItemsPage
import tv.vhx.ui.item.ContextParent

/**
 * The items of a collection listed as they are (a movie's, a season's, a category's).
 */
class TvSingleVideosRowsPagingSource(private val collection: Collection) :
    ItemsRowsPagingSource(HeaderItem(collection.id, collection.title), ContextParent.from(collection)) {

    /**
     * Every page comes from the same collection. All rows share the header and context parent
     * fixed at construction.
     */
    override suspend fun loadPage(page: Int): ItemsPage<out Item> = collectionItemsPage(collection.id, page)
}
