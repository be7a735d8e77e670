/*
 * Room migration from schema version 4 to 5 that rebuilds the video_events table under a new
 * definition while keeping its rows. It creates a replacement table, copies every row across,
 * drops the old table and renames the replacement, in that order.
 */
package tv.vhx.api.client.local.migrations.offline

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object OfflineContentDbMigration_4_to_5: Migration(4, 5) {

    override fun migrate(database: SupportSQLiteDatabase) {
        updateVideoEventsTable(database)
    }

    private fun updateVideoEventsTable(database: SupportSQLiteDatabase) {
        // The replacement is built next to the old table because SQLite cannot change existing
        // column definitions in place. IF NOT EXISTS lets the statement pass if the table is
        // already there.
        database.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `new_video_events` (
                `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                `timestamp` INTEGER NOT NULL,
                `name` TEXT NOT NULL,
                `type` TEXT NOT NULL,
                `platformId` INTEGER NOT NULL,
                
                `userId` TEXT,
                `userEmail` TEXT,
                `deviceId` TEXT NOT NULL,
                `sessionId` TEXT NOT NULL,
                `device` TEXT NOT NULL,
                
                `platform` TEXT NOT NULL,
                `platformVersion` TEXT NOT NULL,
                `seconds` INTEGER,
                `videoId` INTEGER,
                `videoTitle` TEXT,
                
                `collectionId` INTEGER,
                `collectionTitle` TEXT,
                `currentSrc` TEXT NOT NULL,
                `currentType` TEXT NOT NULL,
                `currentSubtitle` TEXT,
                
                `timecode` INTEGER NOT NULL,
                `duration` INTEGER NOT NULL,
                `isDrm` INTEGER NOT NULL,
                `isFullscreen` INTEGER NOT NULL,
                `isLive` INTEGER NOT NULL,
                
                `isTrailer` INTEGER NOT NULL,
                `isChromecast` INTEGER NOT NULL,
                `productId` INTEGER,
                `siteId` INTEGER)
        """
        )

        // SELECT * maps columns by position, so the old video_events must have exactly these 29
        // columns in this order. Old id values are copied too, so row ids stay the same.
        database.execSQL(
            """
            INSERT INTO `new_video_events` 
                (`id`, `timestamp`, `name`, `type`, `platformId`, 
                `userId`, `userEmail`, `deviceId`, `sessionId`, `device`, 
                `platform`, `platformVersion`, `seconds`, `videoId`, `videoTitle`,
                `collectionId`, `collectionTitle`, `currentSrc`, `currentType`, 
                `currentSubtitle`, `timecode`, `duration`, `isDrm`, `isFullscreen`, 
                `isLive`, `isTrailer`, `isChromecast`, `productId`, `siteId`) 
            SELECT * FROM `video_events`
        """
        )

        // The old table has to be dropped before the rename, because the target name must be free.
        database.execSQL("DROP TABLE IF EXISTS video_events")
        database.execSQL("ALTER TABLE new_video_events RENAME TO video_events")
    }
}
