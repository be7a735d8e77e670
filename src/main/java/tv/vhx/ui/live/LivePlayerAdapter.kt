package tv.vhx.ui.live

import tv.vhx.util.TimecodeFormatter

/**
 * Defines state values needed to update [LiveBadgeState] for HLS Live and HLS Live DVR.
 */
interface LivePlayerAdapter {

    val isLive: Boolean
    val isLiveDvr: Boolean
    val behindDefaultPositionTimeMs: Long?

    /**
     * Provides state for HLS Live and HLS Live DVR content.
     */
    fun getLiveBadge(currentBadge: PlayerLiveBadgeState? = null): PlayerLiveBadgeState {
        return when {
            !isLive -> PlayerLiveBadgeState.invisibleLiveBadgeState
            isLiveDvr -> {
                // Set a threshold of 5 seconds behind default position to return the badge to an active state
                val returnToActiveThreshold = if (currentBadge?.active != null && currentBadge.active != true) 5000 else 10000
                // Copied to a local so the null check and the formatting use one value.
                val behindDefaultPositionTimeMs = behindDefaultPositionTimeMs

                when {
                    // Stream is behind the live edge. Display current time rewound.
                    behindDefaultPositionTimeMs != null && behindDefaultPositionTimeMs !in (Long.MIN_VALUE until returnToActiveThreshold) -> {
                        PlayerLiveBadgeState(rewoundTime = TimecodeFormatter.formatRewoundTime(behindDefaultPositionTimeMs))
                    }

                    // The player is caught up or nearly to live.
                    else -> PlayerLiveBadgeState.activeLiveBadgeState
                }
            }

            // For regular HLS Live.
            else -> PlayerLiveBadgeState.activeLiveBadgeState
        }
    }
}
