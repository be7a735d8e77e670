package tv.vhx.api.models

/**
 * A page's place in a listing: [count] items on this page out of [total]; pages are numbered from 1.
 */
data class Pagination(
    val count: Int = 0,
    val total: Int = 0,
    val current: Int? = null,
    val next: Int? = null,
    val previous: Int? = null
) {
    companion object {
        /**
         * The default of pages built without pagination: zero counts, no page numbers.
         */
        val empty = Pagination()
    }
}
