package tv.vhx.api.models.video

import com.google.gson.TypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * A length of time in whole seconds, as the API gives it.
 */
@JsonAdapter(Duration.Adapter::class)
data class Duration(val seconds: Long) {

    /**
     * For example, 90 seconds gives 90000 ms.
     */
    val millis: Long
        get() = TimeUnit.SECONDS.toMillis(seconds)

    class Adapter : TypeAdapter<Duration>() {
        // Written and read as a bare number of seconds. A JSON null or a non-whole number makes
        // nextLong throw.
        override fun write(writer: JsonWriter, value: Duration) {
            writer.value(value.seconds)
        }

        override fun read(reader: JsonReader): Duration = Duration(reader.nextLong())
    }
}

/**
 * Hours and minutes with their unit letters ("1h 44m", "2h", "22m"); seconds only under a minute.
 */
fun Duration.getFormattedSuffixed(): String {
    val hours = TimeUnit.SECONDS.toHours(seconds)
    // Minutes past the hour: 6240 s gives 1 hour and 104 % 60 = 44 minutes, shown as "1h 44m".
    val minutes = TimeUnit.SECONDS.toMinutes(seconds) % 60
    return when {
        hours > 0 && minutes > 0 -> VHXApplication.getString(R.string.general_duration_hours_minutes_text, hours, minutes)
        // Whole hours drop the leftover seconds: 3630 s shows as "1h".
        hours > 0 -> VHXApplication.getString(R.string.general_duration_hours_text, hours)
        minutes > 0 -> VHXApplication.getString(R.string.general_duration_minutes_text, minutes)
        else -> VHXApplication.getString(R.string.general_duration_seconds_text, seconds)
    }
}
