/*
 * Shows the offline page as one RecyclerView that switches between two adapters, the downloads
 * list and the empty state. State from OfflineListViewModel is collected only while the view is
 * started. Each emission picks an adapter, installs it only if it changed, and then refreshes it.
 * Row clicks come back to this fragment, which opens details, deletes through the view model, or
 * asks before deleting.
 */
package tv.vhx.lists.offline

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.offline.Download
import kotlinx.coroutines.launch
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.databinding.OfflineVideoCellBinding
import tv.vhx.extension.onClick
import tv.vhx.home.HomeTabBarFragment
import tv.vhx.lists.EmptyListAdapter
import tv.vhx.navigation.NavigationTarget
import tv.vhx.navigation.navigationController
import tv.vhx.util.SafeLinearLayoutManager

/**
 * The Lists tab's offline page: every download with its state, or the empty state when there is
 * none. A completed download opens in video details; cancel removes a failed or stopped one, and a
 * long press offers to delete any.
 */
class OfflineListFragment : BaseFragment() {

    val model: OfflineListViewModel by viewModels()

    /**
     * Created with the fragment, so it outlives each view; its callbacks read viewLifecycleOwner
     * and model only when a row is tapped.
     */
    private val videosAdapter = OfflineVideosAdapter(
        onVideoClicked = { videoWithDownload ->
            if (videoWithDownload.state == Download.STATE_COMPLETED) {
                // Only a completed download opens; a tap in any other download state does nothing.
                viewLifecycleOwner.lifecycleScope.launch { openVideoDetails(this, videoWithDownload) }
            }
        },
        onCancelClicked = { model.delete(it) },
        onVideoLongClicked = { confirmDelete(it) }
    )

    private val emptyAdapter = EmptyListAdapter(
        onSignUpButtonClicked = { context?.navigationController?.navigateTo(NavigationTarget.Gate.SignUp(Screen.NONE)) },
        onExploreButtonClicked = { homeActivity?.selectTab(HomeTabBarFragment.HomeTabBarItem.BROWSE) }
    )

    /**
     * The view is a bare RecyclerView with its id set in code, so onViewCreated can cast it
     * directly.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            id = R.id.offline_list_recycler_view
            layoutManager = SafeLinearLayoutManager(inflater.context)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = view as RecyclerView
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops when the view drops below STARTED and restarts when it returns,
            // which lets the view model's WhileSubscribed sharing stop its refresh ticks.
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                model.state.collect { state ->
                    val adapter = if (!state.isLoading && state.videos.isEmpty()) emptyAdapter else videosAdapter
                    // Set only when the adapter changes, so each tick does not replace the list's
                    // adapter.
                    if (recyclerView.adapter !== adapter) recyclerView.adapter = adapter
                    // The empty adapter has no list to diff, so it is fully refreshed; the videos
                    // are diffed against the previous emission.
                    if (adapter === emptyAdapter) emptyAdapter.notifyDataSetChanged() else videosAdapter.submitList(state.videos)
                }
            }
        }
    }

    private fun confirmDelete(videoWithDownload: OfflineVideoWithDownload) {
        val context = context ?: return
        AlertDialog.Builder(context)
            .setTitle(R.string.library_offline_delete_title_text)
            .setMessage(R.string.library_offline_delete_message_text)
            .setPositiveButton(R.string.general_delete_button) { _, _ -> model.delete(videoWithDownload) }
            .setNegativeButton(R.string.general_cancel_button, null)
            .show()
    }

    private class OfflineVideosAdapter(
        private val onVideoClicked: (OfflineVideoWithDownload) -> Unit,
        private val onCancelClicked: (OfflineVideoWithDownload) -> Unit,
        private val onVideoLongClicked: (OfflineVideoWithDownload) -> Unit
    ) : ListAdapter<OfflineVideoWithDownload, OfflineVideoViewHolder>(DiffCallback) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OfflineVideoViewHolder =
            OfflineVideoViewHolder(OfflineVideoCellBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: OfflineVideoViewHolder, position: Int) {
            val videoWithDownload = getItem(position)
            holder.bind(videoWithDownload)
            holder.itemView.onClick { onVideoClicked(videoWithDownload) }
            // Returning true consumes the long press, so the click listener does not fire as well.
            holder.itemView.setOnLongClickListener {
                onVideoLongClicked(videoWithDownload)
                true
            }
            holder.binding.offlineVideoCancel.onClick { onCancelClicked(videoWithDownload) }
        }

        private object DiffCallback : DiffUtil.ItemCallback<OfflineVideoWithDownload>() {
            /**
             * Rows match by video id, so a changed download state updates its row in place, while
             * contents compare whole values with equals.
             */
            override fun areItemsTheSame(oldItem: OfflineVideoWithDownload, newItem: OfflineVideoWithDownload): Boolean =
                oldItem.video.id == newItem.video.id

            override fun areContentsTheSame(oldItem: OfflineVideoWithDownload, newItem: OfflineVideoWithDownload): Boolean =
                oldItem == newItem
        }
    }
}
