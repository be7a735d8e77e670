/*
 * Pages playlist items for the video details screen by delegating to a source built from the
 * current video context and ordering. Each loaded page is mirrored into the view model's playlist
 * and loading flag. A failed first page becomes an empty final page, so the playlist shows as
 * empty rather than as an error.
 */
package tv.vhx.video

import androidx.paging.PagingSource
import androidx.paging.PagingState

import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo

import tv.vhx.tv.data.CountableItemsPagingSource
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory

class PlaylistPagingSource(private val model: VideoDetailsViewModel) : PagingSource<Int, Item>() {

    /**
     * Trailers get the empty source; with no video context, the factory receives a null content
     * type.
     */
    val source: CountableItemsPagingSource = if (model.isTrailer) {
        // Trailers have no list
        CountableItemsPagingSource.empty
    } else {
        val contentType = model._videoContext.value?.let { videoContext ->
            ItemsPagingSourceFactory.ContentType.from(videoContext, model.ordering.param)
        }
        // Create source
        ItemsPagingSourceFactory(contentType).create()
    }

    /**
     * A refresh always restarts from key 1, the first page.
     */
    override fun getRefreshKey(state: PagingState<Int, Item>): Int {
        return 1
    }

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Item> {
        val loadResult = source.load(params)

        if (loadResult is LoadResult.Page) {
            model._playlist.value = loadResult.data
                .filterIsInstance<OttVideo>()
                .let {
                    // A null or 1 key replaces the stored list, and later keys append to it: 20
                    // stored videos plus 20 new ones gives 40.
                    if (params.key == null || params.key == 1) {
                        // First page, just return the new list
                        it
                    } else {
                        // Add new results
                        model._playlist.value?.let { storedPlaylist ->
                            storedPlaylist.plus(it)
                        } ?: emptyList()
                    }
                }

            model._isLoadingPlaylist.value = false
            return loadResult
        }

        // Playlist tolerates errors
        if (params.key?.let { it != 1 } == true) {
            // Ignore errors on later pages
            return loadResult
        } else {
            // First page error mean empty List
            model._playlist.value = emptyList()
            model._isLoadingPlaylist.value = false
            return LoadResult.Page(data = emptyList(), prevKey = null, nextKey = null)
        }
    }
}
