/*
 * Turns millisecond positions into clock strings for playback controls: a position and duration
 * joined by a localized separator, or a rewind amount with a leading minus.
 */
package tv.vhx.util

import com.valrebex.player.R
import java.util.concurrent.TimeUnit
import tv.vhx.VHXApplication

object TimecodeFormatter {

    private const val ONE_HOUR = 3_600_000L

    private val separator by lazy {
        " ${VHXApplication.getString(R.string.control_time_separator)} "
    }

    fun formatWithDuration(timecodeMs: Long, durationMs: Long): String {
        // A duration over an hour forces hours into the position too, so 5 minutes into a 2-hour
        // video reads 00:05:00.
        val shouldForceHourValue = durationMs > ONE_HOUR

        return format(timecodeMs, shouldForceHourValue) + separator + format(durationMs)
    }

    private fun format(timecodeMs: Long, forceHoursValue: Boolean = false): String {
        val totalSeconds = TimeUnit.MILLISECONDS.toSeconds(timecodeMs)
        val seconds = totalSeconds % 60
        val minutes = TimeUnit.SECONDS.toMinutes(totalSeconds) % 60
        // Hours never wrap, so 90,061,000 ms gives 25:01:01.
        val hours = TimeUnit.SECONDS.toHours(totalSeconds)

        return if (hours > 0 || forceHoursValue) {
            String.format("%02d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format("%02d:%02d", minutes, seconds)
        }
    }

    fun formatRewoundTime(rewoundTimeMs: Long): String {
        return "-${format(rewoundTimeMs)}"
    }

}
