package tv.vhx.controllers

import android.view.View
import android.widget.ProgressBar
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Single
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.api.response.CollectionItemsPage
import tv.vhx.api.response.ItemsPage
import tv.vhx.api.response.ResultsPage
import tv.vhx.api.models.video.playstate.PlayState

/**
 * Brings the signed-in user's play states of the videos on a page into local storage, where the
 * lists read their progress.
 */
object PlayStateController {

    fun updatePlayStatesCollectionItemsPage(remoteApiCall: Single<CollectionItemsPage>): Single<CollectionItemsPage> =
        withPlayStates(remoteApiCall)

    fun updatePlayStatesResultsPage(remoteApiCall: Single<ResultsPage>): Single<ResultsPage> = withPlayStates(remoteApiCall)

    /**
     * Shows in [progressBar] how much of video [videoId] the user watched, as stored locally;
     * hidden when nothing was.
     */
    fun syncWithPlayStateFor(progressBar: ProgressBar, videoId: Long) {
        // A failed lookup falls back to PlayState(videoId). blockingGet waits on the calling
        // thread.
        val playState = BrandInteractor.siteApiClient.siteStorage.playStates().getPlayStateForVideo(videoId)
            .onErrorReturnItem(PlayState(videoId)).blockingGet()
        val duration = playState.duration ?: 0
        progressBar.visibility = if (duration > 0) View.VISIBLE else View.INVISIBLE
        if (duration > 0) {
            progressBar.max = 100
            // Percent watched: timecode 300 of duration 1200 gives 300 × 100 / 1200 = 25.
            progressBar.progress = (playState.timecode * 100 / duration).toInt()
        }
    }

    fun updateResultsPlayStates(remoteApiCall: Single<ResultsPage>): Single<ResultsPage> = withPlayStates(remoteApiCall)

    /**
     * The page comes as it is for a guest, for a page without videos, and when the play states
     * can't be had.
     */
    private fun <P : ItemsPage<*>> withPlayStates(remoteApiCall: Single<P>): Single<P> = remoteApiCall.flatMap { page ->
        val videoIds = page.items.filterIsInstance<OttVideo>().map { it.id }
        // withUserApiClient gives null for a guest. With no videos, the built call is dropped. In
        // both cases the page passes through unchanged.
        UserController.withUserApiClient {
            // The page is passed on whether or not storing the play states succeeds.
            playStateApi.updatePlayStateFor(videoIds).map { page }.onErrorReturnItem(page)
        }?.takeIf { videoIds.isNotEmpty() } ?: Single.just(page)
    }
}
