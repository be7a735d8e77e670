/*
 * Holds one page of T items with the listing's totals; its defaults are zero and empty.
 */
package tv.vhx.api.models

data class ItemListPage<T>(
    val totalCount: Int = 0,
    val numberOfPages: Int = 0,
    val items: List<T> = emptyList()
)
