/*
 * Builds a category row for a collection, reusing the items source cached in the view model's map
 * under the collection id; a new source is created with a row item count of 9 and a limit of 10.
 */
package tv.vhx.browse

import androidx.lifecycle.viewModelScope
import tv.vhx.api.models.collection.Collection

suspend fun BrowseViewModel.categoryRow(collection: Collection): BrowseRow.CategoryRow {
    val itemsSource = categoryItemsSourceMap[collection.id] ?: CollectionItemsSource(
            siteApiClient = siteApiClient,
            collection = collection,
            scope = viewModelScope,
            rowItemCount = 9,
            limit = 10,
            rowItemFactory = { BrowseRowItem.RowItem(it) },
            extraRowItemFactory = { BrowseRowItem.ExtraRowItem(it) },
            seeMoreFactory = { BrowseRowItem.SeeMoreRowItem(it) },
            fallbackFactory = {
                BrowseRowItem.CollectionFallbackItem(
                        collection = it,
                        requestFocusForPlayer = false
                )
            }
    ).also {
        // Caching makes later calls for this id return this same source instead of building a
        // fresh one.
        categoryItemsSourceMap[collection.id] = it
    }
    return BrowseRow.CategoryRow(collection, itemsSource)
}
