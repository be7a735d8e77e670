/*
 * Supplies the single status row above or below a paged list. Paging's LoadStateAdapter decides
 * when that row exists and passes its LoadState here; this class creates the row from
 * item_load_state and binds it to the state. Subclasses can override displayLoadStateAsItem to
 * change when the row is shown.
 */
package tv.vhx.util.adapters.pagination

import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.paging.LoadState
import androidx.paging.LoadStateAdapter
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.extension.inflate

/**
 * One row under or over a paged list: a spinner while a page loads, an error text when it failed.
 */
open class DefaultLoadStateAdapter : LoadStateAdapter<DefaultLoadStateAdapter.LoadStateViewHolder>() {

    class LoadStateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val progress: ProgressBar = itemView.findViewById(R.id.load_state_progress)
        private val message: TextView = itemView.findViewById(R.id.load_state_message)

        fun bind(loadState: LoadState) {
            // Each bind sets both views, so a reused row never keeps the spinner or error text of
            // an earlier state, and NotLoading hides both.
            progress.visibility = if (loadState is LoadState.Loading) View.VISIBLE else View.GONE
            message.visibility = if (loadState is LoadState.Error) View.VISIBLE else View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, loadState: LoadState): LoadStateViewHolder =
        LoadStateViewHolder(parent.inflate(R.layout.item_load_state))

    override fun onBindViewHolder(holder: LoadStateViewHolder, loadState: LoadState) {
        holder.bind(loadState)
    }
}
