/*
 * Checks Duration's suffixed format and that Gson reads a video's duration field into a Duration.
 * Whole hours drop the minutes and seconds show only below a minute, so 6240 gives 1h 44m and 7200
 * gives 2h.
 */
package tv.vhx.api.models.video

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.api.RestClient

@RunWith(RobolectricTestRunner::class)
class DurationTest {

    @Test
    fun aDurationShowsHoursAndMinutesOrSecondsUnderAMinute() {
        assertEquals(
            listOf("1h 44m", "2h", "22m", "45s", "0s"),
            listOf(6240L, 7200L, 1320L, 45L, 0L).map { Duration(it).getFormattedSuffixed() }
        )
        assertEquals(Duration(1320), RestClient.gson.fromJson("""{"id": 1, "duration": 1320}""", Video::class.java).duration)
    }
}
