package tv.vhx.api.models

import androidx.room.TypeConverter
import java.util.Date

/**
 * Stores a [Date] as its milliseconds since the epoch.
 */
class DateTypeConverter {

    /**
     * Null maps to null both ways, so a missing date stays a null column.
     */
    @TypeConverter
    fun toLong(date: Date?): Long? = date?.time

    @TypeConverter
    fun toDate(millis: Long?): Date? = millis?.let(::Date)
}
