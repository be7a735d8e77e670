package tv.vhx.ui.live

import android.text.format.DateUtils
import com.valrebex.player.ott.models.video.LiveStatus
import tv.vhx.VHXApplication
import tv.vhx.api.models.live.LiveInfo

/**
 * The thumbnail badge of a live video: upcoming with its scheduled date and time when known, live,
 * or offline once ended.
 */
fun LiveInfo.toLiveBadgeViewState(): ThumbLiveBadgeState = when (status) {
    // With no scheduled time, the label is empty.
    LiveStatus.PENDING -> ThumbLiveBadgeState.Upcoming(
        scheduledAt?.let {
            // Shows date and time with an abbreviated month, in the device's locale and time zone.
            DateUtils.formatDateTime(
                VHXApplication.context,
                it.time,
                DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_ABBREV_MONTH
            )
        }.orEmpty()
    )
    LiveStatus.STARTED -> ThumbLiveBadgeState.Live()
    LiveStatus.ENDED -> ThumbLiveBadgeState.Offline()
}
