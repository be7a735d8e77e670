package tv.vhx.ui.live

import tv.vhx.R

/**
 * Defines state for Live, Live DVR, or invisible Live Badge used in a video player.
 *
 * @property visible is used to hide the Live badge if the stream is playing VOD content.
 * @property rewoundTime is the amount of time a Live DVR stream is *behind* the default position. For regular Live, or when a Live DVR is caught up, this value will be empty.
 */
data class PlayerLiveBadgeState(
    val rewoundTime: String = "",
    val visible: Boolean = true
) : LiveBadgeState {
    override val label get() = rewoundTime
    override val titleResourceId get() = R.string.player_live_badge_text
    /**
     * A badge counts as active exactly when no rewound time is shown, so the invisible instance
     * also reports active.
     */
    override val active get() = rewoundTime.isEmpty()

    companion object {
        // Shared instances; data class equality lets callers compare against them.
        internal val invisibleLiveBadgeState = PlayerLiveBadgeState(visible = false)
        internal val activeLiveBadgeState = PlayerLiveBadgeState()
    }
}
