/*
 * Loads pages of up-next videos for one video, choosing the context from where the video was
 * opened. If that fails inside a series, it falls back season by season. Later pages reuse the
 * season that was last tried, so paging stays on that season.
 */
package tv.vhx.ui.item

import java.net.HttpURLConnection
import kotlinx.coroutines.reactive.awaitFirst
import kotlinx.coroutines.rx2.await
import retrofit2.HttpException
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.response.ItemsPage
import tv.vhx.api.response.UpNextPageItemsPage

class UpNextHelper(
    val siteApiClient: VimeoOTTApiClient.SiteApiClient,
    val videoId: Long,
    val contextParent: ContextParent?
) {
    /**
     * Set only by the season fallback, before each season request, so it holds the last season
     * tried even when that request fails.
     */
    var lastAttemptedUpNextContext: UpNextContext? = null

    suspend fun loadUpNext(page: Int = 1): ItemsPage<*> {
        // Continue pagination from where we left off
        lastAttemptedUpNextContext?.let { context ->
            if (page != 1) {
                // Page 1 always rebuilds the context from contextParent, even when a season was
                // tried earlier.
                return loadFrom(context, page)
            }
        }

        // Prepare updated upNextContext
        val contextParent = contextParent
        if (contextParent is ContextParent.Collection.Series) {
            // Series always goes to fallbackToAllSeasons
            return fallbackToAllSeasons(contextParent, null, page)
        }
        val upNextContext = contextParent?.toUpNextContext()

        // Try to load with intended context
        // Fallback to loading up next context if unsuccessful when in a series
        return try {
            // If this throws and the parent is a series, the fallback skips this context's id;
            // otherwise the exception is rethrown.
            loadFrom(upNextContext, page)
        } catch (exception: Exception) {
            (contextParent?.parent as? ContextParent.Collection.Series)?.let {
                fallbackToAllSeasons(it, upNextContext?.id, page)
            } ?: throw exception
        }
    }

    private suspend fun loadFrom(upNextContext: UpNextContext?, page: Int): UpNextPageItemsPage =
        siteApiClient.video(videoId)
            .upNextVideos(upNextContext, page)
            .await()

    /**
     * Only the first emitted page of season ids is used, and ids are tried in order. For example,
     * with ids [10, 11, 12] and attemptedId 11, season 10 is tried; if it returns 400, season 12
     * is tried next. The first success ends the whole function.
     */
    private suspend fun fallbackToAllSeasons(seriesContext: ContextParent.Collection.Series, attemptedId: Long?, page: Int): ItemsPage<*> =
        siteApiClient.collection(seriesContext.id)
            .items()
            .map { collectionPage ->
                collectionPage.items.map { it.id }
            }
            .awaitFirst()
            .firstNotNullOfOrNull { id ->
                if (attemptedId == null || id != attemptedId) {
                    val context = UpNextContext(id, UpNextType.Collection)
                    lastAttemptedUpNextContext = context
                    try {
                        return loadFrom(context, page)
                    } catch (exception: HttpException) {
                        // A 400 means this season has no up next; try the next one
                        if (exception.code() != HttpURLConnection.HTTP_BAD_REQUEST) {
                            // Any other HTTP status stops the search and is thrown to the caller,
                            // as are non-HTTP errors.
                            throw exception
                        }
                    }
                }
                // Null moves on to the next season; if no season succeeds, the result is
                // ItemsPage.empty.
                null
            } ?: ItemsPage.empty
}
