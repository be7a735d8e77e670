/*
 * Builds a calendar insert intent from the item's title, url and start time and launches it. A
 * toast is shown instead when no app can take it.
 */
package tv.vhx.controllers

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import com.valrebex.player.ott.models.video.OttVideo
import java.util.Date
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.ui.item.ItemContext

/**
 * Puts the start of a scheduled live video in the user's calendar, through the calendar app.
 */
class SetReminderController(private val context: Context) {

    fun forItem(itemContext: ItemContext<*>) {
        val item = itemContext.item
        // A live event uses its latest video's start. Other items, or a missing start, give null,
        // and the intent then carries no begin time.
        val startsAt: Date? = when (item) {
            is OttVideo -> item.scheduledAt
            is LiveEvent -> item.latestVideo?.scheduledAt
            else -> null
        }
        val intent = Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, item.title)
            .putExtra(CalendarContract.Events.DESCRIPTION, item.url)
        startsAt?.let { intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, it.time) }
        try {
            // NEW_TASK lets a non-Activity context start the calendar.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            VHXApplication.showToast(R.string.set_reminder_no_calendar_error)
        }
    }
}
