package tv.vhx.api.models.live

import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import java.util.Date

/**
 * Where a live video stands: upcoming (starting at [scheduledAt] when scheduled), live or ended.
 */
data class LiveInfo(val status: LiveStatus, val scheduledAt: Date?)

/**
 * Null for a video that is not live; a live video the API gives no status for has not started.
 */
fun OttVideo.getLiveInfo(): LiveInfo? =
    if (isLiveVideo) LiveInfo(liveStatus ?: LiveStatus.PENDING, scheduledAt) else null
