package tv.vhx.collection

import androidx.paging.PagingData
import androidx.paging.map
import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.withContext
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.extension.debugLog
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.ui.item.action.CallToActionButton
import tv.vhx.ui.item.action.CallToActionContainer
import tv.vhx.ui.item.action.CallToActionFactory
import tv.vhx.ui.item.listing.ItemsPagingAdapter
import tv.vhx.ui.item.listing.header.ItemsListHeader
import tv.vhx.ui.item.listing.insertListHeader

// The work of ItemDetailsViewModel that runs off the main thread.

/**
 * Loads the item; its context then drives the rest. A failure is shown to the user.
 */
internal suspend fun <T : Item> loadItemBody(asyncItem: Single<T>, model: ItemDetailsViewModel) {
    // finally clears this flag again, on failure too.
    model._isLoadingContent.value = true
    try {
        val item = asyncItem.await()
        // Keeps the parent the item was reached from.
        model._itemContext.value = ItemContext(item, model.itemContext.value?.parent)
    } catch (e: Exception) {
        // The UI call goes to the main thread, since the load itself need not run there.
        withContext(Dispatchers.Main) { model.uiActions?.showErrorMessage(e) }
    } finally {
        model._isLoadingContent.value = false
    }
}

/**
 * For a new item: its details, then its list. A series lists the season last picked in it (or
 * its first one); any other item lists its own items under a sort header.
 */
internal suspend fun observeItemContext(model: ItemDetailsViewModel, scope: CoroutineScope, itemContext: ItemContext<*>?) {
    // A null context changes nothing.
    val item = itemContext?.item ?: return
    if (model.includeDetailsSection) {
        model._itemDetailsViewState.value = model.buildItemDetailsViewStateFromItem(item)
    }
    if (item is Collection && item.type == CollectionType.SERIES) {
        val seasons = model.loadSeasons(item)
        val savedSeasonId = VHXApplication.preferences.getSelectedSeason(item.id)
        // A saved season that is no longer in the series falls back to the first one.
        val season = seasons.firstOrNull { it.id == savedSeasonId } ?: seasons.firstOrNull()
        // A series without seasons falls through and lists as usual, with no header set.
        if (season != null) {
            // Returns early: the list and actions are left to the picked season.
            model.selectedSeasonId = season.id
            return
        }
    } else {
        model._itemListHeader.value = ItemsListHeader.SortListHeader(item)
    }
    // Renews the paging source, so the list reloads for this item.
    model.itemsListPagingSourceFactory.invalidate()
    model.reloadCallToActions()
}

/** The seasons of a series, in its order. */
internal suspend fun loadSeasonsBody(series: Item): List<Collection> =
    BrandInteractor.siteApiClient.collection(series.id).items(forceUpdate = true).firstOrError().await()
        .items.filterIsInstance<Collection>()

/** Lists the picked season's items under its header, with the actions for that season. */
internal suspend fun loadSelectedSeasonBody(seasonId: Long, model: ItemDetailsViewModel, series: Item) {
    // An unknown season id changes nothing.
    val season = model.loadSeasons(series).firstOrNull { it.id == seasonId } ?: return
    model._itemListHeader.value = ItemsListHeader.SelectionListHeader(ItemContext(season, ContextParent.from(series)))
    model.itemsListPagingSourceFactory.invalidate()
    model.reloadCallToActions()
}

/** The listed items, each with the parent it was reached from. */
internal fun Flow<PagingData<Item>>.itemsListMappedFlow(model: ItemDetailsViewModel): Flow<PagingData<ItemContext<Item>>> =
    flow<PagingData<ItemsCollectionViewModel.Item>> { collect(ItemDetailsViewModelMapCollector(this, model)) }
        .map { pagingData -> pagingData.map { it.itemContext } }

/** The list's entries under its header. */
internal fun itemContentTransform(): suspend (PagingData<ItemContext<Item>>, ItemsListHeader?) -> PagingData<ItemsPagingAdapter.ListItem> =
    { items, header -> items.map<ItemContext<Item>, ItemsPagingAdapter.ListItem> { ItemsPagingAdapter.ListItem.Entry(it) }.insertListHeader(header) }

/** The actions of the item (or of its picked season), as buttons under its header. */
internal suspend fun loadCallToActionsBody(item: Item, config: CallToActionFactory.Config?, model: ItemDetailsViewModel) {
    val callToActions = try {
        // A failure is only logged, and the details keep their current buttons.
        CallToActionFactory.getAccessCtas(ItemContext(item, model.itemContext.value?.parent), BrandInteractor.siteApiClient, config).await()
    } catch (e: Exception) {
        model.debugLog("Failed to load CallToActions", e)
        return
    }
    // Pre-ordered always gets the info style; otherwise the first action is primary. For example,
    // [Buy, Rent] gives Primary, then Secondary.
    val buttons = callToActions.mapIndexed { index, callToAction ->
        val style = when {
            callToAction is CallToAction.PreOrdered -> CallToActionButton.Style.Info
            index == 0 -> CallToActionButton.Style.Primary
            else -> CallToActionButton.Style.Secondary
        }
        CallToActionButton.State.from(callToAction, style, model::onCallToActionButtonPressed)
    }
    // Stays null while no details state exists, as when the details section is not included.
    model._itemDetailsViewState.value = model._itemDetailsViewState.value?.copy(
        callToActionContainerState = CallToActionContainer.State(buttons)
    )
}
