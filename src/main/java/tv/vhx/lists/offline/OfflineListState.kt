/*
 * Immutable screen state for the offline list: a loading flag plus the rows.
 */
package tv.vhx.lists.offline

data class OfflineListState(
    val isLoading: Boolean = false,
    val videos: List<OfflineVideoWithDownload> = emptyList()
)
