/*
 * Abstract base for an item's detail screen: a collapsing app bar over a RecyclerView that shows a
 * details adapter and a paging adapter together. Subclasses drive the internal setup methods
 * (toolbar, collapsing bar, layout manager, item header) once the view exists, because each one
 * reads the binding. List and header taps come either from the paging adapter's callback or from
 * the view model through UiActions. Both paths route to the season dialog, the sort dialog or
 * ItemRouter navigation, and ExtraFileAccessDeniedException diverts to the parental gate. The view
 * model holds uiActions only between onViewCreated and onDestroyView, and itemContentViewState is
 * pushed into the content view while the view is started.
 */
package tv.vhx.collection

import android.animation.ArgbEvaluator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.paging.LoadState
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.appbar.AppBarLayout
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

import tv.vhx.ModalBaseFragment
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.analytics.bigpicture.BigPictureEvent
import tv.vhx.api.analytics.bigpicture.VxCollectionType
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.item.listThumbnailOrBlank
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.collection.season.SeasonSelectionDialog
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.controllers.ExtraFileController
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.SetReminderController
import tv.vhx.databinding.FragmentCollectionBinding
import tv.vhx.dialog.showCouldNotLoadContentError
import tv.vhx.extension.debugLog
import tv.vhx.extension.onClick
import tv.vhx.extension.orZero
import tv.vhx.extension.patchMediaRouteButtonTheme
import tv.vhx.extension.setMargins
import tv.vhx.extension.setPadding
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.interactors.parentalgate.ParentalGateInteractor
import tv.vhx.navigation.NavigationOptions
import tv.vhx.navigation.NavigationTarget
import tv.vhx.routing.ItemRouter
import tv.vhx.ui.ItemActionsDialog
import tv.vhx.ui.dialog.SortItemsDialogFactory
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.listing.ItemDetailsAdapter
import tv.vhx.ui.item.listing.ItemViewType
import tv.vhx.ui.item.listing.ItemsListAction
import tv.vhx.ui.item.listing.ItemsPagingAdapter
import tv.vhx.ui.item.listing.header.ItemsListHeader
import tv.vhx.util.DeepLinkHelper
import tv.vhx.util.Device
import tv.vhx.util.chromecast.ThemeMediaRouteButton
import tv.vhx.util.imaging.ImageHelper
import tv.vhx.util.ui.theme.ThemeManager
import tv.vhx.video.ItemContentView
import tv.vhx.video.metadata.MetadataSearchFragment

/**
 * Generic over the item type being shown. None of the internal setup methods is called from inside
 * this class, so a subclass must call them after onCreateView has bound the view and before
 * onDestroyView clears it.
 */
abstract class ItemDetailsFragment<T : Item> : ModalBaseFragment() {

    companion object {
        /**
         * Boolean argument read by forceHideDetails. It decides the modal layout on tablets and is
         * passed to the view model factory.
         */
        const val FORCE_HIDE_DETAILS_EXTRA = "ItemDetailsFragment.ForceHideDetails"
        /**
         * Doubles as the parental gate event name for gates opened by a list item selection;
         * answerResultObserver compares against it to tell those answers apart.
         */
        const val ITEM_EXTRA = "ItemDetailsFragment.itemExtra"
        /**
         * Argument read in onViewCreated; a positive id makes the screen fetch that video and
         * navigate to it straight away.
         */
        const val VIDEO_ID_EXTRA = "ItemDetailsFragment.Video.Id"
        const val ITEM_ID_EXTRA = "ItemDetailsFragment.Item.Id"

        /**
         * Tag checked before showing the season dialog, so repeated taps do not stack duplicate
         * dialogs.
         */
        private const val SEASON_SELECTION_DIALOG_TAG = "SeasonSelectionDialog"
    }

    /**
     * Set in onCreateView and nulled in onDestroyView; it also stays null when contentView was
     * null at bind time.
     */
    private var _binding: FragmentCollectionBinding? = null
    /**
     * Non-null view of _binding; it throws if read outside the view's lifetime, so listeners that
     * can fire later use _binding instead.
     */
    protected val binding: FragmentCollectionBinding
        get() = _binding!!

    /**
     * Collapse fraction of the app bar, from 0 when fully expanded to 1 when collapsed; it is
     * pinned to 1 when there is no details section.
     */
    private var appbarOffsetPercentage = 0f
    /**
     * Captured by setupToolbar and tinted by the offset listener; the listener skips tinting while
     * this is null.
     */
    private var mediaRouteButton: ThemeMediaRouteButton? = null
    /**
     * Copied into the view model in onCreate, so it must be assigned before the fragment is
     * created.
     */
    var deepLinkParameters: DeepLinkHelper.DeepLinkParameters? = null

    /**
     * Cleared in onDestroy rather than onDestroyView, so a video fetch started in onViewCreated
     * may still complete and navigate after the view is gone.
     */
    protected var disposables: CompositeDisposable = CompositeDisposable()
    protected var isToolbarReady = false
        private set

    protected val itemRouter = ItemRouter(screen = Screen.COLLECTION_DETAIL)

    /**
     * Built by a factory that receives forceHideDetails, so the arguments are read when the model
     * is first accessed.
     */
    protected val model: ItemDetailsViewModel by viewModels {
        ItemDetailsViewModel.Factory(forceHideDetails)
    }

    internal val itemsDetailsAdapter = ItemDetailsAdapter()

    /**
     * Its action handling matches uiActions.onItemsListAction: selection headers open the season
     * dialog, sort headers open the sort dialog, and list item actions go to onListItemAction.
     */
    val itemsPagingAdapter = ItemsPagingAdapter(
        onAction = { action ->
            when (action) {
                is ItemsListAction.HeaderAction -> when (val header = action.header) {
                    is ItemsListHeader.SelectionListHeader -> showSeasonDialog(header)
                    is ItemsListHeader.SortListHeader -> showSortItemsDialog()
                    else -> { /* no-op */ }
                }
                is ItemsListAction.ListItemAction -> onListItemAction(action.listItemAction)
            }
        },
    )

    /**
     * Starts with both adapters and a false flag; each value emitted here is applied to the
     * content view by collectItemContentState.
     */
    internal val itemContentViewState = MutableStateFlow(
        ItemContentView.State(
            itemsDetailsAdapter,
            itemsPagingAdapter,
            false
        )
    )

    /**
     * Defaults to false when there are no arguments or the key is absent.
     */
    val forceHideDetails: Boolean
        get() = arguments?.getBoolean(FORCE_HIDE_DETAILS_EXTRA, false) ?: false

    /**
     * Kept only so that onPause can dismiss the dialog.
     */
    private var itemActionDialog: ItemActionsDialog? = null

    /**
     * The lambda reads screen each time it is called and falls back to Screen.NONE; the controller
     * is destroyed in onDestroy.
     */
    private val itemActionsController: ItemActionsController = ItemActionsController { screen ?: Screen.NONE }

    /**
     * Handed to the view model in onViewCreated and removed in onDestroyView, so model callbacks
     * only reach this fragment while its view exists.
     */
    private val uiActions = object : ItemDetailsViewModel.UiActions {

        // Does nothing when homeActivity is null.
        override fun navigateTo(navigationTarget: NavigationTarget) {
            homeActivity?.navigateTo(navigationTarget)
        }

        override fun onStartWatchingPressed(itemContext: ItemContext<OttVideo>) {
            navigateTo(itemRouter.getTargetFor(itemContext))
        }

        override fun onItemsListAction(itemsListAction: ItemsListAction) {
            when (itemsListAction) {
                is ItemsListAction.HeaderAction -> when (val header = itemsListAction.header) {
                    is ItemsListHeader.SelectionListHeader -> showSeasonDialog(header)
                    is ItemsListHeader.SortListHeader -> showSortItemsDialog()
                    else -> { /* no-op */ }
                }
                is ItemsListAction.ListItemAction -> onListItemAction(itemsListAction.listItemAction)
            }
        }

        // Returns without showing anything when no item is loaded yet or when the item has no
        // analytics type.
        override fun showMetadataSearch(searchableMetadata: SearchableMetadata) {
            val item = model.itemContext.value?.item ?: return
            val itemType = AnalyticsItemType.from(item) ?: return
            val fragment = MetadataSearchFragment.newInstance(
                metadata = searchableMetadata,
                itemId = item.id,
                itemType = itemType
            )
            fragment.startObserving()
            // Adds the search screen over collection_content and puts it on the back stack under
            // TAG, which is how onBackPressed finds and pops it; push_up_in is the enter animation
            // and push_down_out is the pop exit.
            childFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.push_up_in, 0, 0, R.anim.push_down_out
                )
                .add(
                    R.id.collection_content,
                    fragment,
                    MetadataSearchFragment.TAG
                )
                .addToBackStack(MetadataSearchFragment.TAG)
                .setReorderingAllowed(true)
                .commit()
        }

        // Stays null when the fragment has no context, and then onPause has nothing to dismiss.
        override fun showOptionsDialogForItem(itemContext: ItemContext<*>) {
            itemActionDialog = context?.let {
                ItemActionsDialog.run { it.showActionsDialog(itemActionsController, itemContext) }
            }
        }

        // The exception is not inspected; launchWhenResumed holds the dialog back until the
        // fragment is resumed.
        override fun showErrorMessage(error: Exception) {
            lifecycleScope.launchWhenResumed {
                showCouldNotLoadContentError(this@ItemDetailsFragment) {}
            }
        }

        override fun setReminder(itemContext: ItemContext<*>) {
            context?.let { SetReminderController(it).forItem(itemContext) }
        }
    }

    /**
     * Acts only on correct answers. An answer whose event name is ITEM_EXTRA comes from a list
     * selection and carries the ItemContext in its data. Any other correct answer navigates to the
     * target pending in shouldOpenParentalGateLiveData, but only after the gate closes.
     */
    private val answerResultObserver = Observer<ParentalGateInteractor.AnswerResult> {
        if (it.isCorrect) {
            val isItemFromMainList = it.eventName == ITEM_EXTRA

            if (isItemFromMainList) {
                (it.data as? ItemContext<*>)?.let { itemContext ->
                    openTargetForGateAction(itemContext)
                }
            } else {
                // Read before the gate closes, so a later change to the live data does not affect
                // this navigation.
                val targetAfterGatePending = model.shouldOpenParentalGateLiveData.value?.second
                ParentalGateInteractor.executeActionAfterParentalGateIsClosed(parentFragmentManager) {
                    targetAfterGatePending?.let { callToAction -> model.navigateToTarget(callToAction) }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        model.deepLinkParameters = deepLinkParameters

        // Registered in onCreate with this fragment as the lifecycle owner. If the result bundle
        // lacks the key, getLong writes 0 as the season id.
        childFragmentManager.setFragmentResultListener(
            SeasonSelectionDialog.SEASON_SELECTED_RESULT, this
        ) { _, bundle ->
            model.selectedSeasonId =
                bundle.getLong(SeasonSelectionDialog.SEASON_SELECTED_ID_KEY)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The modal layout is used only on tablets, and only when details are not forced hidden.
        useModalLayout = Device.isTablet() && !forceHideDetails

        return inflate(
            inflater = inflater,
            layoutId = R.layout.fragment_collection,
            container = container
        ).also {
            _binding = contentView?.let(FragmentCollectionBinding::bind)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        model.uiActions = uiActions

        // Only the refresh state is handled: an error shows the load-error dialog, NotLoading
        // hides the no-network overlay, and Loading changes nothing.
        itemsPagingAdapter.addLoadStateListener { loadState ->
            when (loadState.refresh) {
                is LoadState.Error -> {
                    showCouldNotLoadContentError(this) {}
                }
                is LoadState.NotLoading -> {
                    hideNoNetworkOverlay()
                }
                else -> { /* no-op */ }
            }
        }

        // repeatOnLifecycle starts collecting each time the view reaches STARTED and cancels on
        // STOP, so binding is only touched while the view is live.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                collectItemContentState()
            }
        }

        ParentalGateInteractor.answerResultLiveData.observe(viewLifecycleOwner, answerResultObserver)

        // The pair's first value says whether to open the gate and the second is the threatened
        // action. The !! throws if the gate is requested without an action, and the action's class
        // name becomes the gate tag.
        model.shouldOpenParentalGateLiveData.observe(viewLifecycleOwner) {
            val shouldOpenParentalGate = it.first
            val gateThreatenedAction = it.second

            if (shouldOpenParentalGate) {
                ParentalGateInteractor.createParentalGateOrDoAction(
                    homeActivity,
                    tag = gateThreatenedAction!!::class.java.name
                ) {}
            }
        }

        // getLong returns 0 when the key is missing, so only a positive id triggers a fetch.
        val videoId = arguments?.getLong(VIDEO_ID_EXTRA) ?: 0L
        if (videoId > 0) {
            fetchAndOpenVideo(videoId)
        }
    }

    private fun fetchAndOpenVideo(videoId: Long) {
        // Fetches remotely on the io scheduler and navigates on the main thread. The parent comes
        // from the currently loaded item, or is null if none is loaded yet, and errors are only
        // logged.
        BrandInteractor.siteApiClient.video(videoId)
            .get(VimeoOTTApiClient.FetchPriorityStrategy.REMOTE)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = { video ->
                    val contextParent = model.itemContext.value?.let {
                        ContextParent.from(it)
                    }

                    val itemContext = ItemContext(video, contextParent)
                    val navigationTarget = itemRouter.getTargetFor(itemContext)

                    homeActivity?.navigateTo(navigationTarget)
                },
                onError = {
                    debugLog("Could not open VideoDetailsFragment", exception = it)
                }
            )
            .addTo(disposables)
    }

    /**
     * A multi-column grid is used only without a details section on a non-phone device: 3 columns
     * in portrait and 4 in landscape; every other case gets 1. For example, a tablet in landscape
     * with details hidden gets 4.
     */
    private fun getGridLayoutColumnCount(includeDetailsSection: Boolean): Int {
        return when {
            !includeDetailsSection && Device.type != Device.Type.PHONE -> {
                if (Device.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                    3
                } else {
                    4
                }
            }
            else -> 1
        }
    }

    /**
     * Sends selection analytics before navigating, so the event is recorded even when navigation
     * then throws the access-denied exception.
     */
    private fun onListItemAction(action: VHXListItemHolder.ListItemAction) {
        when (action) {
            is VHXListItemHolder.ListItemAction.Selected -> {
                sendItemSelectedAnalytics(action.itemContext)
                try {
                    // Season parents are rebuilt with a Series parent made from the id of the item
                    // this screen shows; all other parents pass through unchanged. If no item is
                    // loaded yet, the series parent is null.
                    var contextParent: ContextParent? = action.itemContext.parent

                    when (val parent = action.itemContext.parent) {
                        is ContextParent.Collection.Season -> {
                            val seriesParent =
                                model.itemContext.value?.item?.let {
                                    ContextParent.Collection.Series(
                                        it.id,
                                        null,
                                        null
                                    )
                                }
                            contextParent = ContextParent.Collection.Season(
                                parent.id,
                                null,
                                seriesParent
                            )
                        }
                        else -> {}
                    }

                    val navigationTarget = itemRouter.getTargetFor(
                        ItemContext(action.itemContext.item, contextParent)
                    )
                    homeActivity?.navigateTo(navigationTarget)
                }
                catch (e: ExtraFileController.ExtraFileAccessDeniedException) {
                    ParentalGateInteractor.createParentalGateOrDoAction(
                        homeActivity,
                        ITEM_EXTRA,
                        data = action.itemContext
                    ) {
                        lifecycleScope.launch(Dispatchers.Default) {
                            e.retry(this@ItemDetailsFragment)
                        }
                    }
                }
            }
            is VHXListItemHolder.ListItemAction.OptionsSelected -> {
                uiActions.showOptionsDialogForItem(action.itemContext)
            }
        }
    }

    /**
     * Reached after a correct gate answer. It uses the item context exactly as stored, without the
     * Season-to-Series rewrite done in onListItemAction, and a second denial retries instead of
     * reopening the gate.
     */
    private fun openTargetForGateAction(itemContext: ItemContext<*>) {
        try {
            val navigationTarget = itemRouter.getTargetFor(itemContext)
            homeActivity?.navigateTo(navigationTarget)
        } catch (e: ExtraFileController.ExtraFileAccessDeniedException) {
            lifecycleScope.launch(Dispatchers.Default) {
                e.retry(this@ItemDetailsFragment)
            }
        }
    }

    /**
     * The observer is removed while hidden so gate answers do not trigger navigation from a hidden
     * screen.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (hidden) {
            ParentalGateInteractor.answerResultLiveData.removeObserver(answerResultObserver)
        } else {
            // Registered with the view in onViewCreated, and again on each show; tied to the view
            // lifecycle, so onHiddenChanged must not run before a view exists.
            ParentalGateInteractor.answerResultLiveData.observe(
                viewLifecycleOwner,
                answerResultObserver
            )
        }
    }

    override fun onPause() {
        super.onPause()
        // Dismisses the options dialog so it does not outlive the paused screen.
        itemActionDialog?.dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        // Clears the model's callbacks together with the binding so it cannot drive a destroyed
        // view.
        model.uiActions = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes any pending video fetch; the controller is then destroyed, matching its
        // creation with the fragment.
        disposables.clear()

        itemActionsController.destroy()
    }

    /**
     * Consumes back only while the metadata search child is present, popping it and anything above
     * it with POP_BACK_STACK_INCLUSIVE; otherwise it returns false.
     */
    override fun onBackPressed(): Boolean {
        childFragmentManager
            .findFragmentByTag(MetadataSearchFragment.TAG)
            ?: return false

        childFragmentManager.popBackStack(
            MetadataSearchFragment.TAG,
            FragmentManager.POP_BACK_STACK_INCLUSIVE
        )
        return true
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only tablets rebuild the layout, because the column count there depends on orientation
        // while a phone keeps its count.
        if (Device.type == Device.Type.TABLET) {
            context?.let { setupRecyclerViewLayoutManager(it, model.includeDetailsSection) }
        }
    }

    override fun onToolbarOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_filter -> {
                showSortItemsDialog()
                true
            }
            else -> super.onToolbarOptionsItemSelected(item)
        }
    }

    /**
     * Without a details section, the adapter switches to cells of the collection's thumbnail type,
     * and on phones vertical or square thumbnails add one column. For example, a phone with
     * vertical thumbnails goes from 1 to 2 columns, while a tablet in portrait with square
     * thumbnails stays at 3.
     */
    internal fun setupRecyclerViewForItem(
        item: Item,
        includeDetailsSection: Boolean
    ) {
        var numberOfColumns = getGridLayoutColumnCount(includeDetailsSection)

        if (!includeDetailsSection) {
            val thumbnailType = (item as? Collection)?.thumbnailType ?: ThumbnailType.DEFAULT
            itemsPagingAdapter.viewType = ItemViewType.Cell(thumbnailType)

            val isPhone = Device.type == Device.Type.PHONE
            if (
                thumbnailType in setOf(ThumbnailType.VERTICAL, ThumbnailType.SQUARE) && isPhone
            ) {
                numberOfColumns++
            }
        }

        binding.itemContentView.layoutManager = GridLayoutManager(
            context,
            numberOfColumns
        )
    }

    /**
     * The collapsed title starts invisible and the offset listener raises its alpha. The menu is
     * cleared before inflating so repeated calls do not duplicate items, and the filter menu is
     * used only when there is no details section.
     */
    internal fun setupToolbar(
        includeDetailsSection: Boolean,
    ) {
        with(binding.collapsedTitle) {
            setTextColor(
                ThemeManager.getTextColor(
                    ThemeManager.getActionBarColor(context)
                )
            )
            alpha = 0f
        }

        with(binding.collectionToolbar) {
            menu.clear()

            setNavigationIcon(
                if (!includeDetailsSection) {
                    ThemeManager.getAttributeDrawable(
                        context,
                        R.attr.actionBarBackDrawable
                    )
                } else {
                    when (Device.type) {
                        Device.Type.PHONE -> R.drawable.ic_arrow_back_light
                        else -> R.drawable.ic_close_light
                    }
                }
            )

            setNavigationOnClickListener {
                activity?.onBackPressed()
            }

            setOnMenuItemClickListener {
                onToolbarOptionsItemSelected(it)
            }

            if (includeDetailsSection) {
                inflateMenu(R.menu.menu_collection)
            } else {
                inflateMenu(R.menu.menu_collection_with_filter)
            }
        }

        // Runs after the menu is inflated, because the cast button is looked up from the
        // action_cast item before its theme is patched.
        binding.collectionToolbar.menu?.let { menu ->
            homeActivity?.setUpMediaRouteButton(
                menu = menu,
                mediaRouteMenuItem = R.id.action_cast
            )
            mediaRouteButton = binding.collectionToolbar.patchMediaRouteButtonTheme()
        }
    }

    internal fun setupToolbarWithItem(itemContext: ItemContext<*>) {
        // Loads the list thumbnail, or a blank one, into the header image and sets the collapsed
        // title text before wiring the trailer button.
        ImageHelper.load(binding.collectionThumb, itemContext.item.listThumbnailOrBlank)

        with(binding.collapsedTitle) {
            text = itemContext.item.title
        }

        setupTrailerButton(itemContext)
    }

    /**
     * Adds a new offset listener on each call, so it should run once per view. The colours and the
     * threshold are read once here and captured by the listener.
     */
    internal fun setupCollapsingToolBar(
        includeDetailsSection: Boolean,
        thumbnailImageView: ImageView?,
        collapsedTitle: TextView?
    ) {
        val appbarLayout = binding.collectionAppBarLayout
        val bottomDropShadow = findViewById<View>(R.id.collection_bottom_drop_shadow)
        val actionBarTintColor = ThemeManager.getActionBarTintColor(context)
        val backgroundAlphaThreshold = ThemeManager.getAttributeDimension(
            context,
            android.R.attr.actionBarSize
        )
        // The attribute lookup returns a dimension resource, and it is converted to pixels here
        // for comparison with scroll offsets.
        val backgroundAlphaThresholdPx = resources.getDimension(backgroundAlphaThreshold)

        thumbnailImageView?.isVisible = includeDetailsSection

        // Without a details section the bar keeps a solid action-bar colour, since no header image
        // shows through it.
        if (!includeDetailsSection) {
            appbarLayout.setBackgroundColor(ThemeManager.getActionBarColor(context))
        }

        // Fades the toolbar elements and tints its icons as the app bar collapses
        appbarLayout.addOnOffsetChangedListener(
            AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
                val totalScrollRange = appBarLayout.totalScrollRange
                    .takeIf { it > 0 } ?: 1

                // The bar starts to fill in only once the remaining collapse is within one
                // action-bar height. With a 600px scroll range and a 150px threshold this gives
                // 0.75. The divisor is the guarded scroll range, so a zero range does not divide
                // by zero.
                val toolbarReachThresholdPercentage =
                    1f - backgroundAlphaThresholdPx / totalScrollRange.toFloat()

                // verticalOffset is negative while collapsing; for example, an offset of -300 with
                // a 600px range gives 0.5.
                appbarOffsetPercentage = if (includeDetailsSection) {
                    abs(verticalOffset).toFloat() / totalScrollRange.toFloat()
                } else {
                    1f
                }

                // The shadow fades twice as fast as the bar and is clamped to 0 from half-collapse
                // on; at 0.25 its alpha is 0.5.
                bottomDropShadow?.alpha = (1f - appbarOffsetPercentage * 2)
                    .takeIf { it > 0 } ?: 0f

                thumbnailImageView?.alpha = 1f - appbarOffsetPercentage

                // Blends the icon tint from white when expanded to the theme tint when collapsed.
                val currentTintColor = ArgbEvaluator().evaluate(
                    appbarOffsetPercentage,
                    Color.WHITE,
                    actionBarTintColor
                ) as Int

                // Reads the nullable _binding so that a late offset callback cannot throw after
                // the binding is cleared.
                _binding?.collectionToolbar?.navigationIcon?.colorFilter = PorterDuffColorFilter(
                    currentTintColor,
                    PorterDuff.Mode.SRC_IN
                )

                // Runs from 255 when expanded down to 0 when collapsed; at 0.5 it is 127.
                _binding?.collectionToolbar?.background?.alpha =
                    ((1f - appbarOffsetPercentage) * 255).toInt()

                mediaRouteButton?.setTintColor(currentTintColor)

                // The title stays hidden until the threshold, then rises linearly to 1. With a
                // 600px range and a 0.75 threshold, heightAdjust is 450, so an offset of 525 gives
                // (525-450)/150 = 0.5.
                collapsedTitle?.alpha = when {
                    appbarOffsetPercentage < toolbarReachThresholdPercentage -> 0f
                    else -> {
                        val scrollOffset = abs(verticalOffset)
                        val heightAdjust = totalScrollRange * toolbarReachThresholdPercentage
                        (scrollOffset - heightAdjust) / (totalScrollRange - heightAdjust)
                    }
                }
            }
        )
    }

    private fun setupTrailerButton(
        itemContext: ItemContext<*>
    ) {
        val trailerId = itemContext.trailerId

        with(binding.collectionInfoTrailer) {
            // orZero treats a null id as 0, so the button shows only for a positive trailer id.
            isVisible = trailerId.orZero() > 0L

            onClick(TimeUnit.SECONDS.toMillis(1)) {
                trailerId?.let {
                    // Opens the trailer with an empty list and the item's URL as the contextual
                    // URL.
                    homeActivity?.navigateTo(
                        target = NavigationTarget.Video(
                            it,
                            listOf(),
                            args = NavigationOptions(
                                contextualUrl = itemContext.item.url
                            )
                        )
                    )
                }
            }
        }
    }

    /**
     * Without details, the grid's side and top padding is the browse padding minus the per-item
     * padding, because each cell adds its own item padding; the existing bottom padding is kept.
     * With details, a linear list is used, and tablets get phone-sized side padding plus doubled
     * trailer margins.
     */
    internal fun setupRecyclerViewLayoutManager(context: Context, includeDetailsSection: Boolean) {
        if (!includeDetailsSection) {
            binding.itemContentView.layoutManager = GridLayoutManager(
                context,
                getGridLayoutColumnCount(false)
            )
            val paddingForItem = when (Device.type) {
                Device.Type.TABLET -> resources.getDimensionPixelSize(R.dimen.tablet_browse_padding)
                else -> resources.getDimensionPixelSize(R.dimen.phone_browse_padding)
            }
            val gridItemPadding = resources.getDimensionPixelSize(R.dimen.browse_item_padding)

            val padding = paddingForItem - gridItemPadding
            with(binding.itemContentView) {
                setPadding(padding, padding, padding, paddingBottom)
            }
        } else {
            binding.itemContentView.layoutManager = LinearLayoutManager(context)
            if (Device.type == Device.Type.TABLET) {
                val paddingForItem = resources.getDimensionPixelSize(R.dimen.phone_browse_padding)

                binding.itemContentView.setPadding(left = paddingForItem, right = paddingForItem)
                binding.collectionInfoTrailer.setMargins(left = paddingForItem * 2, bottom = paddingForItem * 2)
            }
        }
    }

    /**
     * Suspends for as long as the flow is collected and applies every emitted state to the content
     * view.
     */
    private suspend fun collectItemContentState() {
        itemContentViewState.collect { state ->
            binding.itemContentView.setState(state)
        }
    }

    private fun showSeasonDialog(seasonSelectionHeader: ItemsListHeader.SelectionListHeader) {
        // Returns early when the dialog is already showing, so a second tap opens no duplicate.
        if (
            childFragmentManager.findFragmentByTag(SEASON_SELECTION_DIALOG_TAG) != null
        ) {
            return
        }

        // The header's parent id is the series id; without a parent, no dialog is shown. The item
        // is cast to Collection, and the cast throws for any other item type.
        val seriesId =
            seasonSelectionHeader.itemContext.parent?.id ?: return
        SeasonSelectionDialog.from(
            seriesId,
            (seasonSelectionHeader.itemContext.item as Collection).id
        ).show(
            childFragmentManager,
            SEASON_SELECTION_DIALOG_TAG
        )
    }

    /**
     * Offers three fixed orderings with the model's current one preselected; a choice is written
     * back to model.currentOrdering.
     */
    protected fun showSortItemsDialog() {
        context?.let { context ->
            SortItemsDialogFactory.show(
                context,
                state = SortItemsDialogFactory.State(
                    selectedOption = model.currentOrdering,
                    options = listOf(
                        SortItemsDialogFactory.Ordering.Default,
                        SortItemsDialogFactory.Ordering.ReleaseDate,
                        SortItemsDialogFactory.Ordering.Alphabetical
                    ),
                    onSortOptionSelected = { selectedOption -> model.currentOrdering = selectedOption }
                )
            )
        }
    }

    /**
     * Sends nothing when the item has no parent or no analytics type. Only Category parents can be
     * featured, and position and total come from the parent.
     */
    private fun sendItemSelectedAnalytics(itemContext: ItemContext<*>) {
        itemContext.parent?.let { parent ->
            val isFeatured = parent is ContextParent.Collection.Category && parent.featured
            val collectionId = parent.id
            val collectionType = VxCollectionType.from(parent)
            val itemId = itemContext.item.id
            val itemPosition = parent.itemIndex
            val itemsTotal = parent.itemsTotal
            val itemType = AnalyticsItemType.from(itemContext.item) ?: return

            val event = BigPictureEvent.CollectionItemSelected(
                isFeatured = isFeatured,
                collectionId = collectionId,
                collectionType = collectionType,
                itemId = itemId,
                itemPosition = itemPosition,
                totalItems = itemsTotal,
                itemType = itemType,
                displayedFrom = Screen.COLLECTION_DETAIL
            )

            AnalyticsClient.sendEvent(event)
        }
    }

    /**
     * Collections and products each keep their trailer id in a different field; any other item
     * type has no trailer.
     */
    private val ItemContext<*>.trailerId: Long?
        get() = when (val item = item) {
            is Collection -> item.trailerId
            is OTTProduct -> item.trailerVideoId
            else -> null
        }
}
