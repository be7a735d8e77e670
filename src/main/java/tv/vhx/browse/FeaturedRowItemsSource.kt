/*
 * Items source for the featured row: a collection items source with no row item count, whose item
 * list is emitted again each time the view model's featured rows flow emits.
 */
package tv.vhx.browse

import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.ui.item.ItemContext

class FeaturedRowItemsSource(
        browseViewModel: BrowseViewModel,
        collection: Collection,
        siteApiClient: VimeoOTTApiClient.SiteApiClient,
        limit: Int,
        scope: CoroutineScope,
        rowItemFactory: (ItemContext<Item>) -> BrowseRowItem,
        extraRowItemFactory: (ItemContext<ExtraFile>) -> BrowseRowItem,
        seeMoreFactory: (collection: Collection) -> BrowseRowItem,
        fallbackFactory: (collection: Collection) -> BrowseRowItem
) : CollectionItemsSource<BrowseRowItem>(
        siteApiClient = siteApiClient,
        collection = collection,
        scope = scope,
        rowItemCount = null,
        limit = limit,
        rowItemFactory = rowItemFactory,
        extraRowItemFactory = extraRowItemFactory,
        seeMoreFactory = seeMoreFactory,
        fallbackFactory = fallbackFactory
) {
    // Re-emits the row items whenever the featured rows are updated
    override val flow: Flow<List<BrowseRowItem>> = super.flow
            .combine(browseViewModel.updatedFeaturedBrowseRows.flow) { items, _ -> items }
}
