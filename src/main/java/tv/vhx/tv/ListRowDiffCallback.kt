package tv.vhx.tv

import androidx.leanback.widget.DiffCallback
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ObjectAdapter

/**
 * Rows are the same when their headers have the same id; their contents when they hold the same
 * items.
 */
object ListRowDiffCallback : DiffCallback<ListRow>() {

    /**
     * Rows without a header have null ids on both sides, so they all count as the same row.
     */
    override fun areItemsTheSame(oldItem: ListRow, newItem: ListRow): Boolean =
        oldItem.headerItem?.id == newItem.headerItem?.id

    override fun areContentsTheSame(oldItem: ListRow, newItem: ListRow): Boolean =
        oldItem.headerItem?.name == newItem.headerItem?.name && oldItem.adapter.items() == newItem.adapter.items()

    /**
     * Items are compared in order with equals, so the same items in another order count as changed
     * contents.
     */
    private fun ObjectAdapter.items(): List<Any?> = (0 until size()).map(::get)
}
