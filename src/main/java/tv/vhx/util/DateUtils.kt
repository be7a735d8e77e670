package tv.vhx.util

import java.text.DateFormat
import java.util.Date

/**
 * Date texts shown to the user, in the device's locale and time zone.
 */
object DateUtils {

    /** The release day of a pre-order, e.g. "March 3, 2027". */
    fun getPreOrderFormattedTime(date: Date): String =
        DateFormat.getDateInstance(DateFormat.LONG).format(date)

    /** The start of a scheduled live event, day and time, e.g. "March 3, 2027, 8:30 PM". */
    fun getLiveEventScheduledFormattedTime(date: Date): String =
        DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(date)
}
