/*
 * Shows an item's details as Leanback rows: the arguments hold only the item's class name, id and
 * parent, itemContextSingle fetches the item for the view model, and the view model's state then
 * feeds the overview row and paged rows into rowsAdapter. Clicks on the overview row's actions go
 * through onActionClicked, which either toggles My List or turns a call to action into a
 * navigation target. Clicks on cards route through the view model's item router. onResume reloads
 * the calls to action and My List status each time the page comes back.
 */
package tv.vhx.tv.details

import android.os.Bundle
import android.view.View
import androidx.core.os.BundleCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter
import androidx.leanback.widget.Action
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Row
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.descriptionHtml
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationTarget
import tv.vhx.navigation.navigationController
import tv.vhx.routing.CallToActionRouter
import tv.vhx.tv.adapter.PagingObjectAdapter
import tv.vhx.tv.details.row.ItemDetailsOverviewRow
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToAction

/**
 * An item's details on TV: its overview with its calls to action, then the rows its type calls
 * for. A card plays its video or opens its details.
 */
class TvItemDetailsFragment : RowsSupportFragment() {

    /**
     * Built on first access, which calls itemContextSingle and so needs the arguments that
     * newInstance sets; requireArguments throws when they are missing.
     */
    private val model: TvItemDetailsViewModel by viewModels { TvItemDetailsViewModel.Factory(itemContextSingle()) }

    /**
     * The selector picks a presenter by the row's class: ItemDetailsOverviewRow gets the
     * full-width details presenter, and ListRow gets the card-row presenter.
     */
    private val rowsAdapter = PagingObjectAdapter<Row>(ClassPresenterSelector().apply {
        addClassPresenter(ItemDetailsOverviewRow::class.java, FullWidthDetailsOverviewRowPresenter(DescriptionPresenter()).apply {
            // Every action of the overview row, including the My List action, reaches
            // onActionClicked.
            setOnActionClickedListener(::onActionClicked)
        })
        addClassPresenter(ListRow::class.java, ListRowPresenter())
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = rowsAdapter
        // Only item cards route; any other card kind fails the safe cast, so the click does
        // nothing.
        onItemViewClickedListener = OnItemViewClickedListener { _, item, _, _ ->
            (item as? CardPresenter.CardItem.Item)?.let { model.itemRouter.route(requireContext(), it.itemContext) }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // distinctUntilChanged stops the same paging data from being submitted again when
                // other state fields change, such as the calls to action or the My List status.
                model.itemViewState.map { it.rowsPagingData }.distinctUntilChanged().collect(rowsAdapter::submitData)
            }
        }
        // NO_VIDEO is returned when the arguments carry no VIDEO_ID, which is the case for every
        // instance except those from newInstanceForDeepLink.
        val videoId = requireArguments().getLong(VIDEO_ID, NO_VIDEO)
        // With saved state, the fragment is being recreated and the video was already played once,
        // so it is not played again.
        if (videoId != NO_VIDEO && savedInstanceState == null) {
            // A deep link to a video of the collection plays it once the collection is known.
            viewLifecycleOwner.lifecycleScope.launch {
                // Waits for the first non-null itemContext, so navigation uses the fetched
                // collection as the parent and not the id-only Collection of the arguments.
                val itemContext = model.itemViewState.map { it.itemContext }.filterNotNull().first()
                context?.navigationController?.navigateTo(NavigationTarget.Video(videoId, emptyList(), ContextParent.from(itemContext)))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Access may have changed on the screens opened from here (a gate, the player).
        model.loadCtasAndMyListStatus()
    }

    private fun onActionClicked(action: Action) {
        // The My List action has id -1, while call-to-action ids start at 0, so the two never
        // collide.
        if (action.id == ItemDetailsOverviewRow.MY_LIST_ACTION_ID) {
            model.toggleMyList()
            return
        }
        // Before the view model has an overview row, there is nothing to map the action to.
        val row = model.itemDetailsOverviewRow ?: return
        val target = when (val callToAction = row.callToActionFor(action)) {
            // These calls to action, and an action with no matching call to action, lead to no
            // navigation.
            null, is CallToAction.SetReminder, is CallToAction.PreOrdered -> null
            // Plays the latest video of the live status; with no live status known, the click does
            // nothing.
            CallToAction.WatchLive -> model.itemViewState.value.latestVideoLiveStatus?.let { live ->
                NavigationTarget.Video(live.latestVideoId, emptyList(), row.itemContext.parent)
            }
            else -> CallToActionRouter(model.screen).getTargetFor(callToAction)
        }
        target?.let { context?.navigationController?.navigateTo(it) }
    }

    /**
     * The item of the arguments as the API has it now.
     */
    private fun itemContextSingle(): Single<ItemContext<Item>> {
        val arguments = requireArguments()
        val itemId = arguments.getLong(ITEM_ID)
        val parent = BundleCompat.getParcelable(arguments, CONTEXT_PARENT, ContextParent::class.java)
        val siteApiClient = BrandInteractor.siteApiClient
        // The stored class name picks the endpoint; any class that is neither a product nor a live
        // event is fetched as a collection.
        val itemType = Class.forName(arguments.getString(ITEM).orEmpty())
        val item: Single<Item> = when {
            // requireNotNull turns a null product into an error of the Single.
            OTTProduct::class.java.isAssignableFrom(itemType) -> siteApiClient.product(itemId).get().map { requireNotNull(it) }
            // A live event is always fetched remotely, and only its first emission is used.
            LiveEvent::class.java.isAssignableFrom(itemType) ->
                siteApiClient.liveEvent(itemId).get(VimeoOTTApiClient.FetchPriorityStrategy.REMOTE).firstOrError().map { it }
            else -> siteApiClient.collection(itemId).get().map { requireNotNull(it) }
        }
        // The parent comes from the arguments and is not refetched.
        return item.map { ItemContext(it, parent) }
    }

    private class DescriptionPresenter : AbstractDetailsDescriptionPresenter() {
        override fun onBindDescription(viewHolder: ViewHolder, item: Any) {
            // The overview row passes its ItemContext as the row item, so this cast holds for rows
            // built from ItemDetailsOverviewRow.
            val itemContext = item as ItemContext<*>
            viewHolder.title.text = itemContext.item.title
            viewHolder.body.text = itemContext.item.descriptionHtml
        }
    }

    companion object {
        /** The class name of the item shown: a collection, a product or a live event. */
        const val ITEM = "TvItemDetailsFragment.Item"
        private const val ITEM_ID = "TvItemDetailsFragment.ItemId"
        private const val CONTEXT_PARENT = "TvItemDetailsFragment.ContextParent"
        private const val VIDEO_ID = "TvItemDetailsFragment.VideoId"
        private const val NO_VIDEO = -1L

        /**
         * The bundle holds only the class name, id and parent, so the item is always fetched again
         * by itemContextSingle.
         */
        fun newInstance(itemContext: ItemContext<*>) = TvItemDetailsFragment().apply {
            arguments = bundleOf(
                ITEM to itemContext.item.javaClass.name,
                ITEM_ID to itemContext.item.id,
                CONTEXT_PARENT to itemContext.parent
            )
        }

        /**
         * The details of collection [collectionId], which then plays its video [videoId].
         */
        fun newInstanceForDeepLink(collectionId: Long, videoId: Long, contextParent: ContextParent?) =
            newInstance(ItemContext(Collection(id = collectionId), contextParent)).apply {
                // VIDEO_ID is added after newInstance; because the item is a Collection,
                // itemContextSingle takes the collection branch for the id.
                requireArguments().putLong(VIDEO_ID, videoId)
            }
    }
}
