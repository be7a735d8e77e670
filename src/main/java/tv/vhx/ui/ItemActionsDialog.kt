/*
 * Shows a bottom-sheet list of actions for one video, collection, live event or product and
 * reports which action the user picks. showFor turns controller actions into DialogAction objects,
 * stores the item id, a type code, the context parent and the actions' numeric identifiers in the
 * fragment arguments, and keeps the caller's callback in a field. Once the view exists, loadArgs
 * fetches the item off the main thread, wraps it in an ItemContext and installs an
 * ItemOptionsAdapter: a header row for the item, then one row per action. Tapping an action row
 * runs the callback, which maps it back to a controller Action, and then dismisses the dialog.
 */
package tv.vhx.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.offline.Download.STATE_COMPLETED
import com.google.android.exoplayer2.offline.Download.STATE_DOWNLOADING
import com.google.android.exoplayer2.offline.Download.STATE_QUEUED
import com.google.android.exoplayer2.offline.Download.STATE_RESTARTING
import com.google.android.exoplayer2.scheduler.Requirements
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.extractRealItem
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.ItemActionsController.Action
import tv.vhx.controllers.access.AccessResult
import tv.vhx.extension.debugLog
import tv.vhx.extension.getAsActivity
import tv.vhx.extension.inflate
import tv.vhx.extension.onClick
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Device
import tv.vhx.util.download.DLManager
import tv.vhx.util.download.resolveDownloadIconResource
import tv.vhx.util.ui.dialog.RoundedBottomSheetDialogFragment
import tv.vhx.util.ui.theme.ThemeManager

class ItemActionsDialog : RoundedBottomSheetDialogFragment() {

    /**
     * Fetched once when the fragment is constructed; loadArgs picks one of its endpoints by the
     * stored type code.
     */
    private val siteApiClient = BrandInteractor.getSiteApiClient()
    /**
     * Holds the item fetch started by loadArgs and is disposed in onDestroy.
     */
    private var disposable: Disposable? = null

    /**
     * Set by showFor. It is not stored in the arguments.
     */
    var onOptionSelectedCallback: ((DialogAction<*>) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs in onCreate, before onCreateDialog builds the dialog.
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialogTheme)
        // Recreated with its activity, the dialog has lost its callback: it closes rather than
        // offer actions that would reach nobody.
        if (savedInstanceState != null && onOptionSelectedCallback == null) dismiss()
    }

    override fun onCreateCardView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) {
        // Inflated with attachToRoot set to true, so the layout is added to container here and
        // nothing is returned.
        inflater.inflate(R.layout.playback_preferences_view, container, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // loadArgs must run after the view exists, because its success handler finds
        // preferences_list through view.
        loadArgs()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Phones get a BottomSheetDialog with the no-shadow theme. Every other device type uses
        // the parent's dialog with the title feature removed, which Android requires to be
        // requested before content is set.
        return when (Device.getType()) {
            Device.Type.PHONE -> {
                BottomSheetDialog(requireContext(), R.style.BottomSheetDialogNoShadowTheme)
            }
            else -> super.onCreateDialog(savedInstanceState).apply {
                window?.requestFeature(Window.FEATURE_NO_TITLE)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // After dispose, a fetch that is still in flight no longer reaches its success or error
        // handler.
        disposable?.dispose()
    }

    private fun loadArgs() {
        // With no arguments nothing is fetched, and the list stays without an adapter.
        val args = arguments ?: return

        // A missing key reads as 0 for both values, so a missing type code is treated as
        // VIDEO_TYPE.
        val itemId = args.getLong(ITEM_ID_ARG_KEY)
        val itemType = args.getInt(ITEM_TYPE_ARG_KEY)
        val contextParent = args.getParcelable<ContextParent>(CONTEXT_PARENT_KEY)
        // A missing array gives an empty list, and the adapter then shows no rows, not even the
        // header. Identifiers that fromIdentifier does not recognise become Remove.
        val options = args.getIntArray(OPTIONS_ARG_KEY)?.map { DialogAction.fromIdentifier(it) } ?: emptyList()

        // PURCHASE_TYPE and any unknown code use the product endpoint. The live event is read with
        // the LOCAL fetch strategy, and singleOrError turns an empty result into an error.
        val itemEntry = when (itemType) {
            VIDEO_TYPE -> siteApiClient.video(itemId).get()
            COLLECTION_TYPE -> siteApiClient.collection(itemId).get()
            LIVE_EVENT_TYPE -> siteApiClient.liveEvent(itemId).get(VimeoOTTApiClient.FetchPriorityStrategy.LOCAL).singleOrError()
            else -> siteApiClient.product(itemId).get()
        }

        // The flatMap only wraps the adapter in Single.just, so it acts as a map that runs on the
        // io scheduler. Errors are only logged, and the list then stays empty.
        disposable = itemEntry.flatMap { item ->
            val itemContext = contextParent?.context(item) ?: ItemContext(item)
            // The adapter gets Single.just(false) for My List and -1 for the download state. So
            // the My List row settles on the add label, and the Download row falls through to the
            // plain download label.
            Single.just(ItemOptionsAdapter(itemContext, Single.just(false), -1, options) { option ->
                onOptionSelectedCallback?.invoke(option)
                // The callback runs first and the dialog closes afterwards, even when no callback
                // is set.
                dismiss()
            })
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    args.debugLog("ERROR", it)
                },
                onSuccess = { adapter ->
                    view?.findViewById<RecyclerView>(R.id.preferences_list)?.adapter = adapter
                }
            )
    }

    /**
     * Row 0 is the item header. Rows 1 to n show availableOptions[position - 1], and a tap passes
     * that option to itemSelectedListener.
     */
    class ItemOptionsAdapter(
        private val itemContext: ItemContext<*>,
        private val isOnMyListSingle: Single<Boolean>,
        private val downloadState: Int,
        private val availableOptions: List<DialogAction<*>>,
        private val isOnlyInPreOrder: Boolean? = false,
        private val itemSelectedListener: ((DialogAction<*>) -> Unit)?
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * One slot is shared by every row for the My List lookup. Binding another My List row
         * disposes the previous lookup.
         */
        private var disposable: Disposable? = null

        /**
         * The view type is itself a layout resource id, so it is inflated directly. The header's
         * options button is hidden.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
            HEADER -> {
                val itemView = parent.inflate(viewType)
                itemView.findViewById<View>(R.id.collection_item_options).visibility = View.GONE
                VHXListItemHolder(itemView)
            }
            else -> {
                ActionViewHolder(parent.inflate(viewType))
            }
        }

        /**
         * The extra row is the header. Three options give four rows, while zero options give zero
         * rows, so the header is not shown alone.
         */
        override fun getItemCount() = if (availableOptions.isEmpty()) 0 else availableOptions.size + 1

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The options button and the divider are hidden after bind(itemContext) has run.
            if (holder is VHXListItemHolder) {
                holder.bind(itemContext)

                holder.itemView.findViewById<View>(R.id.collection_item_options).visibility = View.GONE
                holder.itemView.findViewById<View>(R.id.collection_item_divider).visibility = View.GONE
            } else if (holder is ActionViewHolder) {
                // Position 1 shows availableOptions[0], because the header takes position 0.
                val option = availableOptions[position - 1]
                holder.itemView.onClick(TimeUnit.SECONDS.toMillis(1)) {
                    itemSelectedListener?.invoke(option)
                }

                val title = when (option) {
                    is DialogAction.MyList -> {
                        // The My List row first shows the null state, a spinner with the add
                        // label, and takes no clicks. When isOnMyListSingle emits, the row is
                        // bound again with the true or false label and its click handler is
                        // restored.
                        disposable?.dispose()
                        disposable = isOnMyListSingle
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                            .subscribeBy(
                                onSuccess = {
                                    holder.bind(option.getMenuOption(it))
                                    holder.itemView.onClick(TimeUnit.SECONDS.toMillis(1)) {
                                        itemSelectedListener?.invoke(option)
                                    }
                                }
                            )
                        // This runs right after subscribing. Because the result is delivered later
                        // on the main thread, onSuccess re-attaches the click only after this line
                        // has cleared it.
                        holder.itemView.setOnClickListener(null)

                        option.getMenuOption(null)
                    }
                    is DialogAction.Share -> {
                        option.getMenuOption()
                    }
                    is DialogAction.Download -> {
                        // A logged-out user gets null, and getMenuOption maps null to the plain
                        // download label.
                        val downloadState = if (VHXApplication.preferences.isLoggedIn()) {
                            downloadState
                        } else {
                            null
                        }
                        option.getMenuOption(downloadState)
                    }
                    is DialogAction.Remove -> {
                        // Remove's label and icon are fixed; the item is passed only to satisfy
                        // the type parameter.
                        option.getMenuOption(itemContext.item)
                    }
                    is DialogAction.SetReminder -> {
                        option.getMenuOption()
                    }
                }
                // For My List this is the spinner state, which the lookup replaces later.
                holder.bind(title)
            }
        }

        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            super.onViewRecycled(holder)

            // Recycling any row disposes the shared My List lookup.
            disposable?.dispose()
        }

        /**
         * Only position 0 is the header; every other position is an action row.
         */
        override fun getItemViewType(position: Int): Int = when {
            position == 0 -> HEADER
            else -> OPTION
        }

        companion object {
            /**
             * Both view types are layout ids, which lets onCreateViewHolder inflate by viewType.
             */
            private val HEADER = R.layout.phone_collection_item_layout
            private val OPTION = R.layout.dialog_item_options_button
        }
    }

    /**
     * Renders a MenuOption as an icon or spinner, next to a label.
     */
    class ActionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val iconImageView = itemView.findViewById<ImageView>(R.id.dialog_item_options_button_icon)
        private val labelTextView = itemView.findViewById<TextView>(R.id.dialog_item_options_button_label)
        private val spinnerView = itemView.findViewById<ProgressBar>(R.id.dialog_item_spinner)

        fun bind(menuDialogAction: DialogAction.MenuOption) {
            with(itemView) {
                // SPINNER (-1) swaps the icon for the progress bar. An icon id of 0 clears the
                // image. Any other id is tinted with the theme's primaryTextColor.
                if (menuDialogAction.iconResourceId == DialogAction.MyList.SPINNER) {
                    iconImageView.visibility = View.GONE
                    spinnerView.visibility = View.VISIBLE
                } else {
                    spinnerView.visibility = View.GONE
                    iconImageView.visibility = View.VISIBLE
                    if (menuDialogAction.iconResourceId != 0) {
                        val iconDrawable = ThemeManager.getTintedDrawable(context, menuDialogAction.iconResourceId,
                                ThemeManager.getAttributeColor(context, R.attr.primaryTextColor))
                        iconImageView.setImageDrawable(iconDrawable)
                    } else {
                        iconImageView.setImageDrawable(null)
                    }
                }
                labelTextView.text = menuDialogAction.title
            }
        }
    }

    /**
     * id is a view id resource, and identifier (100 to 104) is the number stored in the arguments
     * and read back by fromIdentifier. T is the value a label depends on: a Boolean for My List, a
     * download state for Download, the item for Remove.
     */
    sealed class DialogAction<T>(val id: Int, val identifier: Int) {
        abstract fun getMenuOption(value: T): MenuOption

        object MyList: DialogAction<Boolean?>(R.id.options_popup_my_list, 100) {

            const val SPINNER = -1

            /**
             * true gives the remove-from-list label, false the add label, and null a spinner with
             * the add label while membership is unknown.
             */
            override fun getMenuOption(value: Boolean?): MenuOption {
                return when (value) {
                    true -> MenuOption(R.drawable.ic_watchlist_on_light, VHXApplication.getString(R.string.general_actions_remove_from_my_list_button))
                    false -> MenuOption(R.drawable.ic_watchlist_off_light, VHXApplication.getString(R.string.general_actions_add_to_my_list_button))
                    null -> MenuOption(SPINNER, VHXApplication.getString(R.string.general_actions_add_to_my_list_button))
                }
            }
        }

        object Download: DialogAction<Int?>(R.id.options_popup_download, 101) {
            override fun getMenuOption(downloadState: Int?): MenuOption {
                // This is a bitmask of download requirements that are not met. waitingForNetwork
                // is true when either the NETWORK or the NETWORK_UNMETERED bit is set. For
                // example, a queued download with NETWORK unmet shows the waiting-for-Wi-Fi label.
                val notMetRequirements = DLManager.getNotMetRequirements()
                // When the resolver returns null the icon id becomes 0, which ActionViewHolder
                // renders as no icon.
                val iconRes = resolveDownloadIconResource(downloadState, notMetRequirements) ?: 0
                val waitingForNetwork = (notMetRequirements and (Requirements.NETWORK or Requirements.NETWORK_UNMETERED)) != 0
                // Restarting and downloading count as active. Any other state, including null and
                // -1, shows the plain download label.
                val title = when (downloadState) {
                    STATE_COMPLETED -> {
                        VHXApplication.getString(R.string.general_remove_button)
                    }
                    STATE_QUEUED -> {
                        if (waitingForNetwork) {
                            VHXApplication.getString(R.string.library_offline_waiting_wifi_button)
                        } else {
                            VHXApplication.getString(R.string.library_offline_stop_download_button)
                        }
                    }
                    STATE_RESTARTING,
                    STATE_DOWNLOADING -> {
                        VHXApplication.getString(R.string.library_offline_stop_download_button)
                    }
                    else -> {
                        VHXApplication.getString(R.string.general_actions_download_button)
                    }
                }
                return MenuOption(iconRes, title)
            }
        }

        object Share: DialogAction<Any>(R.id.options_popup_share, 102) {
            /**
             * This overload passes the object itself as the value, which the label ignores.
             */
            fun getMenuOption() = getMenuOption(this)
            override fun getMenuOption(value: Any): MenuOption {
                return MenuOption(R.drawable.ic_share_small_light, VHXApplication.getString(R.string.general_actions_share_button))
            }
        }

        object Remove: DialogAction<Item>(R.id.options_popup_delete, 103) {
            /**
             * The icon and label are fixed whatever item is passed.
             */
            override fun getMenuOption(value: Item) = MenuOption(R.drawable.ic_close, VHXApplication.getString(R.string.general_remove_button))
        }

        object SetReminder: DialogAction<Any>(R.id.options_popup_reminder, 104) {
            /**
             * Like Share, this passes itself as the ignored value.
             */
            fun getMenuOption() = getMenuOption(this)
            override fun getMenuOption(value: Any): MenuOption {
                return MenuOption(R.drawable.ic_calendar_light, VHXApplication.getString(R.string.browse_featured_remind_me_button))
            }
        }

        companion object {
            /**
             * Identifier 103 and any unrecognised number both map to Remove.
             */
            fun fromIdentifier(identifier: Int) = when (identifier) {
                MyList.identifier -> MyList
                Download.identifier -> Download
                Share.identifier -> Share
                SetReminder.identifier -> SetReminder
                else -> Remove
            }
        }

        /**
         * Carries the icon resource id, or SPINNER or 0, together with the label shown on an
         * action row.
         */
        data class MenuOption(val iconResourceId: Int, val title: String)
    }

    companion object {
        /**
         * Type codes stored in the arguments and read back in loadArgs to choose the fetch
         * endpoint.
         */
        private const val VIDEO_TYPE         = 0
        private const val COLLECTION_TYPE    = 1
        private const val PURCHASE_TYPE      = 2
        private const val LIVE_EVENT_TYPE    = 3

        /**
         * Fragment tag used when showing the dialog.
         */
        private const val ITEM_OPTIONS_DIALOG_KEY = "ItemOptionsDialog"
        private const val ITEM_ID_ARG_KEY    = "ItemOptionsDialog.Item.Id"
        private const val ITEM_TYPE_ARG_KEY  = "ItemOptionsDialog.Item.Type"
        private const val CONTEXT_PARENT_KEY = "ItemOptionsDialog.ContextParent"
        private const val OPTIONS_ARG_KEY     = "ItemOptionsDialog.Options"

        fun showFor(
            context: Context,
            itemContext: ItemContext<*>,
            withActions: List<Action>,
            onActionSelectedCallback: (action: Action) -> Unit
        ): ItemActionsDialog {
            // The item from extractRealItem supplies both the id and the type code stored below.
            val item = itemContext.item.extractRealItem()

            val options = withActions.map {
                when (it) {
                    Action.MY_LIST -> DialogAction.MyList
                    Action.DOWNLOAD -> DialogAction.Download
                    Action.SET_REMINDER -> DialogAction.SetReminder
                    Action.SHARE -> DialogAction.Share
                    Action.REMOVE -> DialogAction.Remove
                }
            }

            val dialog = ItemActionsDialog()

            dialog.arguments = Bundle().apply {
                putLong(ITEM_ID_ARG_KEY, item.id.toLong())
                // The checks run in order. Videos and collections come first, any other item that
                // is not a LiveEvent becomes PURCHASE_TYPE, and only a LiveEvent reaches
                // LIVE_EVENT_TYPE.
                putInt(ITEM_TYPE_ARG_KEY, when {
                    item is OttVideo -> VIDEO_TYPE
                    item is Collection -> COLLECTION_TYPE
                    item !is LiveEvent -> PURCHASE_TYPE
                    else -> LIVE_EVENT_TYPE
                })
                // The parent is stored so that loadArgs can rebuild the same ItemContext around
                // the fetched item.
                putParcelable(CONTEXT_PARENT_KEY, itemContext.parent)
                putIntArray(OPTIONS_ARG_KEY, options.map { it.identifier }.toIntArray())
            }

            // The callback is held in a field and not in the arguments, so it is gone after the
            // fragment is recreated, and the recreated dialog then closes itself.
            dialog.onOptionSelectedCallback = {
                onActionSelectedCallback(when (it) {
                    is DialogAction.MyList -> Action.MY_LIST
                    is DialogAction.Download -> Action.DOWNLOAD
                    is DialogAction.SetReminder -> Action.SET_REMINDER
                    is DialogAction.Share -> Action.SHARE
                    is DialogAction.Remove -> Action.REMOVE
                })
            }

            // If the context does not resolve to an AppCompatActivity, the dialog is not shown and
            // an exception is logged. The unshown dialog is still returned.
            val activity = getAsActivity(context) as? AppCompatActivity
            activity?.apply {
                dialog.show(supportFragmentManager, ITEM_OPTIONS_DIALOG_KEY)
            } ?: AnalyticsClient.logException(NullPointerException())

            return dialog
        }

        /**
         * Defaults to the actions returned by getUnlockedActions and forwards the chosen action to
         * handleAction, along with the receiving context and both optional callbacks.
         */
        fun Context.showActionsDialog(
            itemActionsController: ItemActionsController,
            itemContext: ItemContext<*>,
            withActions: List<Action> = ItemActionsController.getUnlockedActions(itemContext),
            onAction: ((action: Action) -> Unit)? = null,
            onAccessDenied: ((accessResult: AccessResult.AccessDenied) -> Unit)? = null
        ): ItemActionsDialog {
            val context = this

            return showFor(context, itemContext, withActions, {
                itemActionsController.handleAction(context, it, itemContext, onAction, onAccessDenied)
            })
        }
    }
}
