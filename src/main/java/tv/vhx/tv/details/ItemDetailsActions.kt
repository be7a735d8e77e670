package tv.vhx.tv.details

import com.valrebex.player.ott.models.video.LiveStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.withContext
import tv.vhx.controllers.UserController
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.ui.item.action.CallToActionFactory

/**
 * Loads the calls to action of [itemContext] (with Watch Live while its live stream is on) and
 * whether it is on the user's My List (unknown when signed out), and shows both on [model]'s page.
 */
internal suspend fun loadCtasAndMyListStatusFor(itemContext: ItemContext<*>, model: TvItemDetailsViewModel) {
    // A failed load shows no calls to action instead of failing the page.
    val ctas = CallToActionFactory.getAccessCtas(itemContext, BrandInteractor.siteApiClient).onErrorReturnItem(emptyList()).await()
    // This is null when signed out, since there is no My List manager. A failed check counts as
    // not on the list.
    val isOnMyList = UserController.withMyListManager { it.isOnMyList(itemContext.item).onErrorReturnItem(false) }?.await()
    val isLive = model.itemViewState.value.latestVideoLiveStatus?.liveStatus == LiveStatus.STARTED
    val ctaList = if (isLive) ctas + CallToAction.WatchLive else ctas
    // The overview row and the view state are changed together on the main thread, where the UI
    // reads them.
    withContext(Dispatchers.Main) {
        model.itemDetailsOverviewRow?.updateActions(ctaList, isOnMyList)
        model._itemViewState.update { it.copy(ctaList = ctaList, isOnMyList = isOnMyList) }
    }
}
