/*
 * Shows paged season options as text rows and passes the tapped option to a callback.
 * OptionsAdapterCallback is the callback that hands the pick to the dialog. Rows are matched by
 * season id.
 */
package tv.vhx.collection.season

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.extension.onClick

/**
 * The seasons of a series to pick from, the picked one shown selected.
 */
class SeasonOptionsAdapter(
    private val onSeasonOptionSelected: (SeasonSelectionDialog.SeasonOption) -> Unit
) : PagingDataAdapter<SeasonSelectionDialog.SeasonOption, SeasonOptionsAdapter.ViewHolder>(SeasonOptionDiffCallback) {

    /**
     * The layout inflated for each row must have a TextView as its root view, since the inflated
     * view is cast to one.
     */
    class ViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.season_option_item, parent, false) as TextView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        /**
         * getItem gives null for a position that is not loaded yet, and the row is then left
         * untouched.
         */
        val option = getItem(position) ?: return
        holder.textView.text = option.title
        /**
         * The selected state lets the row's layout mark the picked season.
         */
        holder.textView.isSelected = option.selected
        /**
         * The listener is set again on every bind, so a recycled row reports the option it now
         * shows.
         */
        holder.textView.onClick { onSeasonOptionSelected(option) }
    }

    private object SeasonOptionDiffCallback : DiffUtil.ItemCallback<SeasonSelectionDialog.SeasonOption>() {
        /**
         * A matching id means the same season, so the diff updates the row instead of removing it
         * and inserting a new one.
         */
        override fun areItemsTheSame(oldItem: SeasonSelectionDialog.SeasonOption, newItem: SeasonSelectionDialog.SeasonOption) =
            oldItem.id == newItem.id

        /**
         * Compared with equals; the row is rebound when the result is false.
         */
        override fun areContentsTheSame(oldItem: SeasonSelectionDialog.SeasonOption, newItem: SeasonSelectionDialog.SeasonOption) =
            oldItem == newItem
    }
}

/** Hands the picked season to its dialog. */
class OptionsAdapterCallback(private val dialog: SeasonSelectionDialog) : (SeasonSelectionDialog.SeasonOption) -> Unit {
    /**
     * Passes the option straight to the dialog.
     */
    override fun invoke(option: SeasonSelectionDialog.SeasonOption) = dialog.onSeasonOptionSelected(option)
}
