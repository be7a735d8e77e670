package tv.vhx.ui.live

import androidx.annotation.StringRes
import tv.vhx.R

/**
 * Defines state for Upcoming Live, On Live, or Off Live Badge used with in-app playback using thumbnails.
 *
 * @see `LiveBadgeState`
 */
sealed class ThumbLiveBadgeState(
    @StringRes
    override val titleResourceId: Int,
    override val active: Boolean
) : LiveBadgeState {

    /**
     * Each subtype fixes its title and active flag; only Live is active. The label is free text
     * and defaults to empty.
     */
    data class Upcoming(override val label: String = "") : ThumbLiveBadgeState(
        titleResourceId = R.string.general_live_badge_upcoming_text,
        active = false
    )

    data class Live(override val label: String = "") : ThumbLiveBadgeState(
        titleResourceId = R.string.general_live_badge_on_text,
        active = true
    )

    data class Offline(override val label: String = "") : ThumbLiveBadgeState(
        titleResourceId = R.string.general_live_badge_off_text,
        active = false
    )
}
