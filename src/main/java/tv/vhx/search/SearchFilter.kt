package tv.vhx.search

/**
 * A field search results can be narrowed by, such as a genre.
 */
data class SearchFilter(val key: String = "", val title: String? = null)

/**
 * An option of a filter; the UI shows value when title is null.
 */
data class SearchFilterOption(val value: String = "", val title: String? = null)

data class SearchFiltersResponse(val filters: List<SearchFilter> = emptyList())

/**
 * The defaults mean a response without paging fields reads as a single page 1.
 */
data class SearchFilterOptionsResponse(val options: List<SearchFilterOption> = emptyList(), val page: Int = 1, val hasNextPage: Boolean = false)
