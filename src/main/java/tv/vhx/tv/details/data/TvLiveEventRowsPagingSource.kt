/*
 * Pages a live event's past videos into card rows headed by the event's id and title; the cards
 * get no context parent.
 */
package tv.vhx.tv.details.data

import androidx.leanback.widget.HeaderItem
import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.rx2.await
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.response.ItemsPage
import tv.vhx.interactors.brand.BrandInteractor

/**
 * The past videos of a live event.
 */
class TvLiveEventRowsPagingSource(private val liveEvent: LiveEvent) : ItemsRowsPagingSource(HeaderItem(liveEvent.id, liveEvent.title), null) {

    /**
     * Each page number comes from the base class, starting at 1, and is passed on unchanged.
     */
    override suspend fun loadPage(page: Int): ItemsPage<out Item> =
        BrandInteractor.siteApiClient.liveEvent(liveEvent.id).pastVideos(page = page).await()
}
