/*
 * Wraps one page of an API listing: its items and the pagination that places the page in the whole
 * listing. Each subclass only fixes the item type and passes both values up unchanged. Every
 * constructor defaults to an empty list and Pagination.empty, so a page built with no arguments
 * has no items.
 */
package tv.vhx.api.response

import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.Pagination
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video

/**
 * A page of a listing of the API.
 */
open class ItemsPage<T>(
    val items: List<T> = emptyList(),
    val pagination: Pagination = Pagination.empty
) {
    /**
     * One shared page with no items and empty pagination. ItemsPage is invariant in T, so this
     * instance fits only where an ItemsPage<Item> is expected, not an ItemsPage<Video>.
     */
    companion object {
        val empty = ItemsPage<Item>()
    }
}

class CategoriesPage(items: List<Collection> = emptyList(), pagination: Pagination = Pagination.empty) : ItemsPage<Collection>(items, pagination)

class CollectionItemsPage(items: List<Item> = emptyList(), pagination: Pagination = Pagination.empty) : ItemsPage<Item>(items, pagination)

class ProductsPage(items: List<OTTProduct> = emptyList(), pagination: Pagination = Pagination.empty) : ItemsPage<OTTProduct>(items, pagination)

class ResultsPage(items: List<Item> = emptyList(), pagination: Pagination = Pagination.empty) : ItemsPage<Item>(items, pagination)

class UpNextPageItemsPage(items: List<Video> = emptyList(), pagination: Pagination = Pagination.empty) : ItemsPage<Video>(items, pagination)

class VideosPage(items: List<Video> = emptyList(), pagination: Pagination = Pagination.empty) : ItemsPage<Video>(items, pagination)
