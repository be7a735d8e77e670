package tv.vhx.interactors.product

import tv.vhx.api.response.ProductsPage

object SortProductsPageInteractor {

    /**
     * Orders the page's products as [productIds] lists them; products not listed go last.
     */
    fun sort(productIds: List<Long>, page: ProductsPage): ProductsPage {
        // A repeated id takes its last position in [productIds].
        val order = productIds.withIndex().associate { (index, id) -> id to index }
        // sortedBy is stable, so unlisted products keep their order from the page.
        return ProductsPage(page.items.sortedBy { order[it.id] ?: Int.MAX_VALUE }, page.pagination)
    }
}
