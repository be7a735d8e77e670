package tv.vhx.browse

import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.reactive.asFlow
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/**
 * The first [limit] items of a collection as the items of one Browse row, loaded once in [scope]
 * and replayed to every collector: at most [rowItemCount] items followed by a "see more" item when
 * the collection holds more, or the [fallbackFactory] item when it holds none or cannot be loaded.
 */
open class CollectionItemsSource<T>(
    siteApiClient: VimeoOTTApiClient.SiteApiClient,
    val collection: Collection,
    scope: CoroutineScope,
    private val rowItemCount: Int?,
    limit: Int,
    private val rowItemFactory: (ItemContext<Item>) -> T,
    private val extraRowItemFactory: (ItemContext<ExtraFile>) -> T,
    private val seeMoreFactory: (collection: Collection) -> T,
    private val fallbackFactory: (collection: Collection) -> T
) {

    /** Stored items first when there are any, then the fetched ones. */
    open val flow: Flow<List<T>> = flow {
        // Records whether any non-empty page arrived, so an empty collection shows the fallback
        // once, at the end.
        var emitted = false
        siteApiClient.collection(collection).items(pageSize = limit).asFlow().collect { page ->
            if (page.items.isNotEmpty()) {
                emitted = true
                // Each non-empty page replaces the row's whole list.
                emit(toRowItems(page.items, page.pagination.total))
            }
        }
        if (!emitted) emit(listOf(fallbackFactory(collection)))
    }
        .catch { emit(listOf(fallbackFactory(collection))) }
        .shareIn(scope, SharingStarted.Lazily, replay = 1)

    private fun toRowItems(items: List<Item>, total: Int): List<T> {
        val parent = ContextParent.from(collection)
        // A null [rowItemCount] shows every loaded item and never adds see more.
        val shown = rowItemCount?.let { items.take(it) } ?: items
        val rowItems = shown.map { item ->
            if (item is ExtraFile) extraRowItemFactory(ItemContext(item, parent)) else rowItemFactory(ItemContext(item, parent))
        }
        // Takes the larger of the page total and the loaded count. For example, rowItemCount 5,
        // total 12 and 10 loaded give five items plus see more.
        val hasMore = rowItemCount != null && maxOf(total, items.size) > rowItemCount
        return if (hasMore) rowItems + seeMoreFactory(collection) else rowItems
    }
}
