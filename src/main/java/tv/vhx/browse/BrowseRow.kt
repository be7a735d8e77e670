package tv.vhx.browse

import tv.vhx.api.models.collection.Collection

/**
 * One row of the Browse tab.
 */
sealed class BrowseRow {
    /**
     * Together with the row's class, this is the row's identity in the diff.
     */
    abstract val collection: Collection

    /** The carousel of the site's first category. */
    data class FeaturedRow(override val collection: Collection, val itemsSource: CollectionItemsSource<BrowseRowItem>) : BrowseRow()

    /**
     * One of the other categories. Its items start loading when the row is first collected.
     */
    data class CategoryRow(override val collection: Collection, val itemsSource: CollectionItemsSource<BrowseRowItem>) : BrowseRow()

    /** One of the signed-in user's own lists (continue watching, My List), loaded with the rows. */
    data class UserListRow(override val collection: Collection, val items: List<BrowseRowItem>) : BrowseRow()
}
