package tv.vhx.api.client.local.offline

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import tv.vhx.api.client.local.continuewatching.LocalResumeInfoDao
import tv.vhx.api.client.local.migrations.offline.OfflineContentDbMigration_3_to_4
import tv.vhx.api.client.local.migrations.offline.OfflineContentDbMigration_4_to_5
import tv.vhx.api.models.DateTypeConverter
import tv.vhx.api.models.resume.LocalResumeInfo
import tv.vhx.api.models.video.ApiTextTrack
import tv.vhx.api.models.video.DownloadStatusConverter
import tv.vhx.api.models.video.OfflineVideo

/**
 * Offline videos, their text tracks and local resume info. The schema also keeps the
 * `video_events` table as migration 4 to 5 rebuilds it; nothing in the app reads it.
 */
@Database(
    entities = [OfflineVideo::class, ApiTextTrack::class, LocalResumeInfo::class],
    version = 5,
    exportSchema = false
)
/**
 * Converters available to every entity and DAO of this database.
 */
@TypeConverters(DateTypeConverter::class, DownloadStatusConverter::class)
abstract class OfflineContentDatabase : RoomDatabase() {

    abstract fun offlineVideoDao(): OfflineVideoDao

    abstract fun apiTextTrackDao(): ApiTextTrackDao

    abstract fun localResumeInfoDao(): LocalResumeInfoDao

    companion object {

        /**
         * File name in the app's database directory; the legacy migration deletes a different
         * file, vhx.db.
         */
        internal const val NAME = "offline_content.db"

        /**
         * Volatile so the unlocked read in getInstance sees a fully built instance.
         */
        @Volatile
        private var instance: OfflineContentDatabase? = null

        fun getInstance(context: Context): OfflineContentDatabase =
            instance ?: synchronized(this) {
                // Only the first caller builds; Room opens the file on first use, and a file below
                // version 3 then fails, as no migration reaches 5 from it.
                instance ?: build(context).also { instance = it }
            }

        /**
         * A new connection to the database file, migrated from version 3 or 4 when it is opened.
         */
        internal fun build(context: Context): OfflineContentDatabase =
            Room.databaseBuilder(context.applicationContext, OfflineContentDatabase::class.java, NAME)
                .addMigrations(OfflineContentDbMigration_3_to_4, OfflineContentDbMigration_4_to_5)
                .build()
    }
}
