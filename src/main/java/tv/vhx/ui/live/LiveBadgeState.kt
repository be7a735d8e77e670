package tv.vhx.ui.live

import androidx.annotation.StringRes

/**
 * What a live badge shows: its title, a label beside it, and whether it is shown as active.
 */
interface LiveBadgeState {
    /**
     * A string resource id, shown as the badge title.
     */
    @get:StringRes
    val titleResourceId: Int
    /**
     * An empty label hides the label view.
     */
    val label: String
    val active: Boolean
}
