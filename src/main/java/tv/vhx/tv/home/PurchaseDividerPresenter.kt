/*
 * Presents purchase dividers as a non-clickable spacer view whose height is overridden from a
 * dimension resource after inflation; binding ignores the item and unbinding does nothing.
 */
package tv.vhx.tv.home

import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import tv.vhx.R
import tv.vhx.extension.inflate

class PurchaseDividerPresenter : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = parent.inflate(R.layout.tv_header_space_divider)
        with(view.layoutParams) {
            height = parent.context.resources.getDimensionPixelSize(R.dimen.tv_purchase_row_divider_height)
        }
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder?, item: Any?) {
        holder?.view?.isClickable = false
    }

    override fun onUnbindViewHolder(holder: ViewHolder?) = Unit
}
