/*
 * Shows a Leanback vertical grid of paged items whose contents, column count, title padding and
 * analytics context all come from the arguments Bundle built by one of the two newInstance
 * factories. onCreate picks the grid and card presenters and creates the PagingObjectAdapter.
 * onViewCreated then installs the click listener and, while the view is RESUMED, runs collectors
 * for load state, paging data, item count and unlocked product ids. Arguments must be set before
 * onCreate, because both onCreate and the view model factory call requireArguments. Screen
 * analytics go out on resume and when the fragment is unhidden, but only while it is visible.
 */
package androidx.leanback.app

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.leanback.widget.TitleHelper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.asFlow
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.paging.LoadState
import androidx.paging.map
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.collection.thumbnailTypeOrDefault
import tv.vhx.extension.removeErrorMessage
import tv.vhx.extension.showErrorMessage
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.OnCardItemViewClickedListener
import tv.vhx.tv.adapter.PagingObjectAdapter
import tv.vhx.tv.details.CustomTitleHelper
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
import tv.vhx.tv.itemsgrid.TvItemsGridViewModel
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.presenter.TvCustomTopPaddingGridPresenter
import tv.vhx.tvod.PurchasesManager
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/**
 * Vertical grid of paginated OTT videos and [Collection]s backed by a [PagingObjectAdapter].
 */
class TvItemsGridFragment : VerticalGridSupportFragment() {
    /**
     * Built on first access. The paging source comes from the stored content type, and caching
     * defaults to true when ARG_IS_CACHED is absent, which is always the case with the
     * item-context factory because it never writes that key.
     */
    private val model: TvItemsGridViewModel by viewModels {
        TvItemsGridViewModel.Factory(
            ItemsPagingSourceFactory(contentType = requireArguments()
                .getParcelable(ARG_CONTENT_TYPE))::create,
            requireArguments().getBoolean(ARG_IS_CACHED, true),
        )
    }

    /**
     * Both factories store screen.name, so valueOf gets back the same enum constant; NONE is used
     * when there are no arguments.
     */
    private val screen: Screen by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getString(ARG_SCREEN, Screen.NONE.segmentValue)?.let { Screen.valueOf(it) }
            ?: Screen.NONE
    }

    /**
     * The parent of the ItemContext this grid was opened from; it is only passed along with screen
     * events.
     */
    private val contextParent: ContextParent? by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getParcelable<ContextParent>(ARG_CONTEXT_PARENT)
    }

    /**
     * Returns a new ContextParent on each call, or null unless a collection id above zero and a
     * children type string were both stored. Because it is called once per mapped item, each item
     * gets its own object, which the per-item itemIndex mutation relies on.
     */
    private fun childrenContextParent(): ContextParent? =
        arguments?.getLong(ARG_COLLECTION_ID)
            ?.takeIf { it > 0 }
            ?.let { collectionId ->
                val collectionTitle = arguments?.getString(ARG_COLLECTION_TITLE)
                arguments?.getString(ARG_CHILDREN_CONTEXT_PARENT)?.let { type ->
                    ContextParent.from(
                        id = collectionId,
                        title = collectionTitle,
                        type = type,
                    )
                }
            }

    /**
     * Set for each view and cleared in onDestroyView; getTitleHelper falls back to the superclass
     * while it is null.
     */
    private var titleHelper: TitleHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = requireArguments()

        title = arguments.getString(ARG_TITLE)

        // determine column count from thumbnail type
        val thumbTypeString = arguments.getString(ARG_THUMB_TYPE)
        val thumbType = ThumbnailType.Converter().fromString(thumbTypeString)
        // SQUARE thumbnails get 5 columns; every other type gets 4.
        val columnCount = when (thumbType) {
            ThumbnailType.SQUARE -> CUSTOM_NUM_COLUMNS
            else -> DEFAULT_NUM_COLUMNS
        }

        // with a title, the top padding is relative to the screen height;
        // without one, it is the overscan margin
        val topPadding = if (title == null) {
            // With a title, the padding is 20% of the screen height. For example, a 1080 px tall
            // display gives (1080 * 0.2).toInt() = 216 px.
            resources.getDimensionPixelSize(com.valrebex.player.R.dimen.overscan_horizontal_margin)
        } else {
            (resources.displayMetrics.heightPixels * 0.2).toInt()
        }

        // adjust vertical title padding
        gridPresenter =
            TvCustomTopPaddingGridPresenter(columnCount, topPadding, thumbType)

        val cardPresenter = CardPresenter.getInstance(
            CardPresenter.Config(
                thumbnailType = thumbType
            )
        )
        // The adapter is created here so it already exists when the view coroutines cast it to
        // PagingObjectAdapter.
        adapter = PagingObjectAdapter(cardPresenter)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Assumes the fragment's root view is a ViewGroup; the helper wraps it together with the
        // Leanback title view.
        titleHelper = CustomTitleHelper(view as ViewGroup, titleView)

        // The listener is cleared in onDestroyView, so it is created again with each view.
        onItemViewClickedListener = object : OnCardItemViewClickedListener() {
            // The getter reads the activity on each access, so the controller follows the current
            // host and is null when the activity does not implement NavigationController.
            override var navigationController: NavigationController? = null
                get() = activity as? NavigationController

            override var itemRouter: ItemRouter? = ItemRouter(screen)

            override fun sendItemSelectedAnalytics(
                cardItem: CardPresenter.CardItem.Item,
                indexOnRow: Int?,
            ) {
                val itemContext = cardItem.itemContext
                // On the search screen the position comes from indexOf over the adapter's items
                // (giving -1 if the card is absent), and the passed indexOnRow is ignored. Every
                // other screen delegates with indexOnRow set to null.
                if (itemRouter?.screen == Screen.SEARCH) {
                    AnalyticsClient.sendEvent(
                        type = PlatformEventType.SEARCH_ITEM_SELECTED,
                        itemId = itemContext.item.id,
                        itemType = when (itemContext.item) {
                            is OttVideo -> AnalyticsItemType.Video
                            else -> AnalyticsItemType.Collection
                        },
                        indexOnRow = (adapter as PagingObjectAdapter<*>).items.indexOf(cardItem),
                        numberOfItemsOnRow = model.itemsCount,
                        videoTitle = when (itemContext.item) {
                            is OttVideo -> itemContext.item.title
                            else -> null
                        },
                        collectionTitle = when (itemContext.item) {
                            is Collection -> itemContext.item.title
                            else -> null
                        },
                    )
                } else {
                    super.sendItemSelectedAnalytics(cardItem, indexOnRow = null)
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // The block's coroutines are cancelled when the view drops below RESUMED and started
            // again on the next resume. If the adapter is not a PagingObjectAdapter, nothing is
            // collected during that round.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                val adapter = adapter as? PagingObjectAdapter<CardPresenter.CardItem.Item>
                    ?: return@repeatOnLifecycle

                launch {
                    adapter.loadStateFlow.collectLatest {
                        // Loading shows the spinner. An error shows a message whose retry calls
                        // model.refresh. Any other state updates the purchases subtitle, removes
                        // the error message and hides the spinner.
                        when (it.refresh) {
                            LoadState.Loading -> progressBarManager.show()
                            is LoadState.Error -> showErrorMessage(
                                R.id.fragmentContainer,
                                parentFragmentManager,
                                view
                            ) { model.refresh() }

                            else -> {
                                updatePurchaseTabSubtitle(adapter.items.isEmpty())

                                removeErrorMessage(
                                    parentFragmentManager,
                                    view
                                )
                                progressBarManager.hide()
                            }
                        }
                    }
                }

                launch {
                    model.itemsPagingDataFlow.collectLatest { items ->
                        var index = 0
                        // index restarts at 0 for each new PagingData and rises by one for each
                        // item mapped, so the first mapped item gets 0 and the second gets 1.
                        // itemsTotal is read from the model at the moment each item is mapped.
                        adapter.submitData(items.map {
                            CardPresenter.CardItem.Item(ItemContext(
                                item = it,
                                parent = childrenContextParent()?.apply {
                                    itemIndex = index++
                                    itemsTotal = model.itemsCount
                                },
                            ))
                        })
                    }
                }

                // The count subtitle is only maintained for titled grids, since untitled ones have
                // no subtitle to fill.
                if (title != null) {
                    launch {
                        val subtitleTextView = titleView?.findViewById<TextView?>(R.id.subtitle_text)
                        val contentType: ItemsPagingSourceFactory.ContentType? =
                            requireArguments().getParcelable(ARG_CONTENT_TYPE)
                        model.itemsCountFlow.collectLatest { itemCount ->
                            if (subtitleTextView != null) {
                                subtitleTextView.text = when {
                                    // A positive count is formatted with the plural string, for
                                    // example 12 gives the item-count text for 12, except on the
                                    // purchases tab, which stays blank.
                                    itemCount > 0 -> {
                                        val itemCountText =
                                            getString(R.string.general_item_detail_item_plural_text, itemCount)
                                        // Don't show item count for purchases tab.
                                        if (isPurchaseTab(contentType)) {
                                            ""
                                        } else {
                                            itemCountText
                                        }
                                    }
                                    // A zero count on METADATA_SEARCH shows the no-results text.
                                    // Otherwise the current text is kept, such as a purchases
                                    // empty-state message set by updatePurchaseTabSubtitle.
                                    itemCount == 0 && screen == Screen.METADATA_SEARCH -> getString(R.string.search_no_results_text)
                                    else -> subtitleTextView.text
                                }
                            }
                        }
                    }
                }

                // notifyItemRangeChanged also runs for the value current on each resume, which may
                // have changed while paused. Starting at 0 with adapter.size() covers every bound
                // item, for example 0 to 24 for 25 items.
                launch {
                    AccessApiClient.unlockedProductIdsLiveData.asFlow().collectLatest {
                        // Rebind all items so their access state is redrawn.
                        adapter.notifyItemRangeChanged(0, adapter.size())
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with onHiddenChanged so the screen event is sent both when the fragment resumes
        // and when it is shown again.
        sendScreenEvent()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The listener captures the fragment and is rebuilt in the next onViewCreated, so it is
        // dropped together with the view.
        onItemViewClickedListener = null
        titleHelper = null
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) sendScreenEvent()
    }

    override fun getTitleHelper(): TitleHelper = titleHelper ?: super.getTitleHelper()

    private fun sendScreenEvent() {
        // Hidden or detached fragments send nothing, which keeps onResume from reporting a screen
        // that is not shown.
        if (!isVisible) return
        // Ids must be above zero to count: without a Bundle entry, getLong returns 0.
        val videoId = arguments?.getLong(ARG_VIDEO_ID)?.takeIf { it > 0 }
        val collectionId = arguments?.getLong(ARG_COLLECTION_ID)?.takeIf { it > 0 }

        // A collection id takes priority over a video id; with neither stored, no event is sent.
        // The title-only factory stores neither, so grids made by it never send screen events.
        if (collectionId != null) {
            AnalyticsClient.sendScreenEvent(
                screen = screen,
                objectId = collectionId,
                objectType = AnalyticsItemType.Collection,
                contextParent = contextParent
            )
        } else if (videoId != null) {
            AnalyticsClient.sendScreenEvent(
                screen = screen,
                objectId = videoId,
                objectType = AnalyticsItemType.Video,
                contextParent = contextParent
            )
        }
    }

    /**
     * Updates the purchase tab subtitle based on the content state.
     *
     * @param isEmpty when true, shows the empty state message; when false, shows blank text.
     */
    private fun updatePurchaseTabSubtitle(isEmpty: Boolean) {
        val contentType: ItemsPagingSourceFactory.ContentType? =
            requireArguments().getParcelable(ARG_CONTENT_TYPE)
        // Only the purchases tab is touched. For it, an empty list after a refresh shows the
        // empty-state message and a non-empty list clears the subtitle.
        if (isPurchaseTab(contentType)) {
            // The subtitle view may be missing, for example without a title view, in which case
            // the safe calls leave everything unchanged.
            val subtitleTextView = titleView?.findViewById<TextView>(R.id.subtitle_text)
            subtitleTextView?.text = if (isEmpty) {
                getString(R.string.purchases_tab_empty_state_message_text)
            } else {
                ""
            }
        }
    }

    /**
     * Returns `true` when [contentType] is the purchases tab collection (collection id -3).
     */
    private fun isPurchaseTab(contentType: ItemsPagingSourceFactory.ContentType?): Boolean =
        contentType is ItemsPagingSourceFactory.ContentType.Collection &&
            contentType.collectionId == PurchasesManager.COLLECTION_ID

    companion object {
        private const val ARG_COLLECTION_ID = "arg_collection_id"
        private const val ARG_COLLECTION_TITLE = "arg_collection_title"
        private const val ARG_CHILDREN_CONTEXT_PARENT = "arg_children_context_parent"
        private const val ARG_TITLE = "arg_title"
        private const val ARG_THUMB_TYPE = "arg_thumb_type"
        private const val ARG_VIDEO_ID = "arg_video_id"
        private const val ARG_CONTEXT_PARENT = "arg_context_parent"
        private const val ARG_CONTENT_TYPE = "content_type"

        private const val ARG_SCREEN = "arg_screen"
        private const val ARG_IS_CACHED = "arg_is_cached"

        /**
         * Column counts chosen in onCreate: 4 for most thumbnail types, and 5 (CUSTOM_NUM_COLUMNS)
         * for square thumbnails.
         */
        private const val DEFAULT_NUM_COLUMNS = 4
        private const val CUSTOM_NUM_COLUMNS = 5

        fun newInstance(
            itemContext: ItemContext<out Item>?,
            title: String?,
            screen: Screen,
            contentType: ItemsPagingSourceFactory.ContentType,
        ) = TvItemsGridFragment().apply {
            arguments = Bundle().apply {
                // A Collection stores its id and title, an OttVideo stores only its id, and any
                // other item or a null context stores neither.
                when (val item = itemContext?.item) {
                    is Collection -> {
                        putLong(ARG_COLLECTION_ID, item.id)
                        putString(ARG_COLLECTION_TITLE, item.title)
                    }
                    is OttVideo -> {
                        putLong(ARG_VIDEO_ID, item.id)
                    }
                }

                // The parent and the children type are only stored when a context was given; a
                // null type string leaves childrenContextParent returning null.
                itemContext?.let {
                    putParcelable(ARG_CONTEXT_PARENT, it.parent)
                    putString(ARG_CHILDREN_CONTEXT_PARENT, ContextParent.from(it)?.type)
                }

                putParcelable(ARG_CONTENT_TYPE, contentType)
                putString(ARG_TITLE, title)
                putString(ARG_SCREEN, screen.name)

                // Only collections choose their thumbnail type; videos and missing contexts use
                // DEFAULT, which gives 4 columns.
                val thumbType = when (val item = itemContext?.item) {
                    is Collection -> item.thumbnailTypeOrDefault
                    else -> ThumbnailType.DEFAULT
                }
                putString(ARG_THUMB_TYPE, ThumbnailType.Converter().toString(thumbType))
            }
        }

        fun newInstance(
            title: String?,
            screen: Screen,
            contentType: ItemsPagingSourceFactory.ContentType,
            isCached: Boolean = true
        ) = TvItemsGridFragment().apply {
            // Stores no ids, context parents or thumbnail type, so items get no children context
            // parent and no screen events are sent; only this factory writes ARG_IS_CACHED.
            arguments = Bundle().apply {
                putParcelable(ARG_CONTENT_TYPE, contentType)
                putString(ARG_TITLE, title)
                putString(ARG_SCREEN, screen.name)
                putBoolean(ARG_IS_CACHED, isCached)
            }
        }
    }
}
