/*
 * Checks TimecodeFormatter's two formats: current time over duration, with hours only when the
 * duration has them, and rewound time with a leading minus.
 */
package tv.vhx.util

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimecodeFormatterTest {

    @Test
    fun formatsTheCurrentTimeWithHoursOnlyWhenTheDurationHasThem() {
        // 59,999 ms truncates to 00:59, not 01:00; 600,000 ms is 10:00, with no hour field.
        assertEquals("00:59 / 10:00", TimecodeFormatter.formatWithDuration(59_999, 600_000))
        // 3,725,000 ms is 1 h 2 min 5 s, so both sides gain hours and 300,000 ms becomes 00:05:00.
        assertEquals("00:05:00 / 01:02:05", TimecodeFormatter.formatWithDuration(300_000, 3_725_000))
    }

    @Test
    fun formatsARewoundTimeAsNegative() {
        // 42,500 ms truncates to 42 s.
        assertEquals("-00:42", TimecodeFormatter.formatRewoundTime(42_500))
        assertEquals("-01:00:00", TimecodeFormatter.formatRewoundTime(3_600_000))
    }
}
