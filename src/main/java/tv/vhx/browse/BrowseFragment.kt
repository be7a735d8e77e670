/*
 * Builds the Browse screen from two adapters joined in one list: at most one prompt row ahead of
 * the paged rows that BrowseViewModel emits. Each row holds its own horizontal list. Featured and
 * category rows collect their items from a flow while bound, and user list rows take a fixed list.
 * The paged adapter's load states drive the refresh spinner, the full-screen loading view and the
 * error text, which retries when tapped. Taps on items, see-more tiles and collection tiles all go
 * through open and ItemRouter.
 */
package tv.vhx.browse

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.paging.LoadState
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.item.listThumbnailOrBlank
import tv.vhx.extension.inflate
import tv.vhx.extension.onClick
import tv.vhx.notifications.NotificationViewHolder
import tv.vhx.notifications.review.AppReviewManager
import tv.vhx.notifications.update.UpdateAppVersionManager
import tv.vhx.routing.ItemRouter
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.AuthenticationObserver
import tv.vhx.util.SafeLinearLayoutManager
import tv.vhx.util.imaging.ImageHelper

/**
 * The Browse tab: a prompt row (app update or review) when one is due, the featured carousel, then
 * a row per category and the user's own lists, with pull to refresh. A tapped item opens where
 * [ItemRouter] sends it; "see more" and a collection standing for its items open the collection.
 */
class BrowseFragment : BaseFragment(), AuthenticationObserver {

    private val model: BrowseViewModel by viewModels()

    private val itemRouter = ItemRouter(Screen.NONE)

    /**
     * A field, not part of the view, so a prompt set by onFirstDisplay is kept when the view is
     * recreated while the fragment lives.
     */
    private val notificationAdapter = NotificationAdapter()

    /**
     * Created in onViewCreated because it needs the view lifecycle's scope; reading it before then
     * throws.
     */
    private lateinit var rowsAdapter: BrowseRowsAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_browse, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rowsAdapter = BrowseRowsAdapter(viewLifecycleOwner.lifecycleScope)
        val swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.browse_swipe_refresh)
        val loadingView = view.findViewById<View>(R.id.browse_loading_view)
        val errorText = view.findViewById<TextView>(R.id.browse_error_text)

        view.findViewById<RecyclerView>(R.id.browse_rows_list).apply {
            layoutManager = SafeLinearLayoutManager(context)
            // The notification adapter comes first, so its row, when present, sits at position 0
            // above the featured and category rows.
            adapter = ConcatAdapter(notificationAdapter, rowsAdapter)
        }
        // Only starts the refresh; the load-state listener below turns the spinner off.
        swipeRefreshLayout.setOnRefreshListener { model.refresh() }
        errorText.onClick { rowsAdapter.retry() }

        // Runs on every load state change. The spinner stops once refresh is no longer loading.
        // The loading and error views show only while the list is empty, so a failed refresh over
        // rows already shown leaves those rows in place.
        rowsAdapter.addLoadStateListener { loadStates ->
            val refresh = loadStates.refresh
            if (refresh !is LoadState.Loading) swipeRefreshLayout.isRefreshing = false
            loadingView.visibility = if (refresh is LoadState.Loading && rowsAdapter.itemCount == 0) View.VISIBLE else View.GONE
            errorText.visibility = if (refresh is LoadState.Error && rowsAdapter.itemCount == 0) View.VISIBLE else View.GONE
        }

        // repeatOnLifecycle stops collecting when the view stops and starts again at STARTED.
        // collectLatest cancels a submitData still waiting when newer paging data arrives.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                model.browseRows.collectLatest { rowsAdapter.submitData(it) }
            }
        }
    }

    /**
     * Browse is first shown to the user (after the splash and any gate): counts the visit, asks Play
     * for an update, and shows the prompt that is due, if any.
     */
    fun onFirstDisplay() {
        // Does nothing when the fragment is not attached.
        val context = context ?: return
        AppReviewManager.countVisit(context)
        UpdateAppVersionManager.checkForUpdate(context)
        // A new session is built only when no prompt is shown. The callback passed to
        // NotificationsController clears rowSession, which removes the row, so a later call can
        // show the next prompt. If no session comes back, rowSession stays null and no row
        // appears.
        if (notificationAdapter.rowSession == null) {
            notificationAdapter.rowSession = NotificationsController { notificationAdapter.rowSession = null }.getNotificationSessionRow()
        }
    }

    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) {
        // Reloads every row so that it matches the new signed-in state.
        model.refresh()
    }

    private fun open(rowItem: BrowseRowItem) {
        val context = context ?: return
        // See-more and collection-fallback tiles open their collection; the other two kinds carry
        // their own item context.
        val itemContext = when (rowItem) {
            is BrowseRowItem.RowItem -> rowItem.itemContext
            is BrowseRowItem.ExtraRowItem -> rowItem.itemContext
            is BrowseRowItem.SeeMoreRowItem -> ItemContext(rowItem.collection)
            is BrowseRowItem.CollectionFallbackItem -> ItemContext(rowItem.collection)
        }
        itemRouter.route(context, itemContext)
    }

    private class NotificationAdapter : RecyclerView.Adapter<NotificationViewHolder>() {
        /**
         * The setter sends the matching RecyclerView notice. A row going away is removed, a new
         * row is inserted, and a replaced one is changed. Going from null to null sends nothing.
         */
        var rowSession: NotificationsController.NotificationRowSession? = null
            set(value) {
                val hadRow = field != null
                field = value
                when {
                    hadRow && value == null -> notifyItemRemoved(0)
                    !hadRow && value != null -> notifyItemInserted(0)
                    value != null -> notifyItemChanged(0)
                }
            }

        override fun getItemCount(): Int = if (rowSession == null) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder =
            NotificationViewHolder(parent.inflate(R.layout.row_browse_notification))

        override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
            // The session fills the holder itself; with no session nothing is bound.
            rowSession?.start?.invoke(holder)
        }
    }

    private inner class BrowseRowsAdapter(private val scope: LifecycleCoroutineScope) :
        PagingDataAdapter<BrowseRow, BrowseRowViewHolder>(BrowseRowDiffCallback) {

        /**
         * The layout id doubles as the view type, so onCreateViewHolder inflates it directly. peek
         * reads the row without triggering a page load, as getItem would.
         */
        override fun getItemViewType(position: Int): Int =
            if (peek(position) is BrowseRow.FeaturedRow) R.layout.row_browse_featured else R.layout.row_browse_category

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BrowseRowViewHolder =
            BrowseRowViewHolder(parent.inflate(viewType), featured = viewType == R.layout.row_browse_featured)

        override fun onBindViewHolder(holder: BrowseRowViewHolder, position: Int) {
            // getItem returns null for a placeholder, and such a row is left unbound.
            getItem(position)?.let { holder.bind(it, scope) }
        }

        override fun onViewRecycled(holder: BrowseRowViewHolder) {
            // Stops the row's item collection once its view leaves the screen.
            holder.unbind()
        }
    }

    private inner class BrowseRowViewHolder(view: View, featured: Boolean) : RecyclerView.ViewHolder(view) {
        private val title: TextView? = view.findViewById(R.id.browse_row_title)
        private val itemsList: RecyclerView = view.findViewById(R.id.browse_row_items)
        private val itemsAdapter = RowItemsAdapter(if (featured) R.layout.row_browse_featured_item else R.layout.row_browse_item)
        /**
         * The collection running for the bound row; null when unbound or for a user list row.
         */
        private var itemsJob: Job? = null

        init {
            itemsList.layoutManager = SafeLinearLayoutManager(view.context).apply { orientation = RecyclerView.HORIZONTAL }
            itemsList.adapter = itemsAdapter
            // Featured items snap into place one at a time, like pages.
            if (featured) PagerSnapHelper().attachToRecyclerView(itemsList)
        }

        fun bind(row: BrowseRow, scope: LifecycleCoroutineScope) {
            // A holder can be bound again without being recycled, so the previous row's collection
            // is cancelled first. Otherwise two jobs would submit lists to the same adapter.
            unbind()
            title?.text = row.collection.title
            // The jobs run in the view lifecycle's scope, so they also end with the view.
            when (row) {
                is BrowseRow.FeaturedRow -> itemsJob = scope.launch { row.itemsSource.flow.collect { itemsAdapter.submitList(it) } }
                is BrowseRow.CategoryRow -> itemsJob = scope.launch { row.itemsSource.flow.collect { itemsAdapter.submitList(it) } }
                is BrowseRow.UserListRow -> itemsAdapter.submitList(row.items)
            }
        }

        fun unbind() {
            itemsJob?.cancel()
            itemsJob = null
        }
    }

    private inner class RowItemsAdapter(private val layoutId: Int) : ListAdapter<BrowseRowItem, RowItemViewHolder>(RowItemDiffCallback) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowItemViewHolder = RowItemViewHolder(parent.inflate(layoutId))

        override fun onBindViewHolder(holder: RowItemViewHolder, position: Int) {
            val rowItem = getItem(position)
            holder.bind(rowItem)
            // The listener is set on every bind so that a tap opens the item shown now, not one
            // from an earlier bind.
            holder.itemView.onClick { open(rowItem) }
        }
    }

    private class RowItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val thumb: ImageView = view.findViewById(R.id.browse_item_thumb)
        private val title: TextView = view.findViewById(R.id.browse_item_title)

        fun bind(rowItem: BrowseRowItem) {
            // A see-more tile has no item, so its title falls back to the see-more string and the
            // image loader gets null.
            val item = when (rowItem) {
                is BrowseRowItem.RowItem -> rowItem.itemContext.item
                is BrowseRowItem.ExtraRowItem -> rowItem.itemContext.item
                is BrowseRowItem.SeeMoreRowItem -> null
                is BrowseRowItem.CollectionFallbackItem -> rowItem.collection
            }
            title.text = item?.title ?: itemView.context.getString(R.string.browse_see_more_text)
            ImageHelper.load(thumb, item?.listThumbnailOrBlank)
        }
    }

    private object BrowseRowDiffCallback : DiffUtil.ItemCallback<BrowseRow>() {
        /**
         * Rows match when they are of the same kind and show the same collection. For example, a
         * featured row and a category row of one collection count as different rows.
         */
        override fun areItemsTheSame(oldItem: BrowseRow, newItem: BrowseRow): Boolean =
            oldItem.javaClass == newItem.javaClass && oldItem.collection.id == newItem.collection.id

        override fun areContentsTheSame(oldItem: BrowseRow, newItem: BrowseRow): Boolean = oldItem == newItem
    }

    private object RowItemDiffCallback : DiffUtil.ItemCallback<BrowseRowItem>() {
        /**
         * Identity and contents both use equals, so any changed item is treated as a removal plus
         * an insertion rather than an update.
         */
        override fun areItemsTheSame(oldItem: BrowseRowItem, newItem: BrowseRowItem): Boolean = oldItem == newItem

        override fun areContentsTheSame(oldItem: BrowseRowItem, newItem: BrowseRowItem): Boolean = oldItem == newItem
    }
}
