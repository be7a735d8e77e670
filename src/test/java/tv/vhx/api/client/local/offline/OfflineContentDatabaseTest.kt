/*
 * Builds a version 3 offline database by hand with raw SQL and puts one video event in it. It then
 * opens the file through OfflineContentDatabase.build and checks where the migrations leave it.
 * The test expects the database at version 5, the event's columns unchanged, and an empty
 * local_resume_info table.
 */
package tv.vhx.api.client.local.offline

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflineContentDatabaseTest {

    @Test
    fun version3DatabaseIsMigratedTo5KeepingItsVideoEvents() {
        val context = RuntimeEnvironment.getApplication()
        // The file is created under the same NAME the builder opens, so build finds this file
        // instead of making an empty one; use closes it before the builder opens it.
        context.openOrCreateDatabase(OfflineContentDatabase.NAME, Context.MODE_PRIVATE, null).use { db ->
            db.execSQL(
                "CREATE TABLE `offline_videos` (`id` INTEGER NOT NULL, `title` TEXT, `parentName` TEXT, " +
                    "`listThumbnail` TEXT NOT NULL, `downloadStatus` INTEGER NOT NULL, " +
                    "`downloadOrder` INTEGER NOT NULL, `currentBytes` INTEGER NOT NULL, " +
                    "`totalBytes` INTEGER NOT NULL, `path` TEXT, `licenseUrl` TEXT, " +
                    "`expirationDate` INTEGER NOT NULL, `offlineLicenseId` BLOB, PRIMARY KEY(`id`))"
            )
            db.execSQL(
                "CREATE TABLE `api_text_tracks` (`id` INTEGER NOT NULL, `videoId` INTEGER NOT NULL, " +
                    "`downloadStatus` INTEGER NOT NULL, PRIMARY KEY(`id`))"
            )
            db.execSQL(
                "CREATE TABLE `video_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`timestamp` INTEGER, `name` TEXT, `type` TEXT, `platformId` INTEGER, `userId` TEXT, " +
                    "`userEmail` TEXT, `deviceId` TEXT, `sessionId` TEXT, `device` TEXT, `platform` TEXT, " +
                    "`platformVersion` TEXT, `seconds` INTEGER, `videoId` INTEGER, `videoTitle` TEXT, " +
                    "`collectionId` INTEGER, `collectionTitle` TEXT, `currentSrc` TEXT, `currentType` TEXT, " +
                    "`currentSubtitle` TEXT, `timecode` INTEGER, `duration` INTEGER, `isDrm` INTEGER, " +
                    "`isFullscreen` INTEGER, `isLive` INTEGER, `isTrailer` INTEGER, `isChromecast` INTEGER, " +
                    "`productId` INTEGER, `siteId` INTEGER)"
            )
            // This is one row with id 7. The query below reads name, videoTitle, duration and
            // siteId back from it, so those four values must come through the migration intact.
            db.execSQL(
                "INSERT INTO video_events VALUES (7, 1700000000, 'timeupdate', 'video', 3, 'u1', NULL, 'd1', " +
                    "'s1', 'phone', 'android', '15', 30, 42, 'Pilot', 9, 'Series', 'https://cdn/v.m3u8', " +
                    "'hls', NULL, 30, 600, 0, 1, 0, 0, 0, NULL, 5)"
            )
            // Setting the SQLite user_version to 3 marks the file as version 3, so opening it runs
            // the migrations from 3 upward.
            db.version = 3
        }

        val database = OfflineContentDatabase.build(context)
        // Asking for the writable database is what opens the file and runs the migrations; build
        // alone is not relied on to do it.
        val migrated = database.openHelper.writableDatabase

        assertEquals(5, migrated.version)
        migrated.query("SELECT name, videoTitle, duration, siteId FROM video_events WHERE id = 7").use {
            it.moveToFirst()
            // getString reads each column as text, so the integer duration and siteId compare as
            // "600" and "5".
            assertEquals(listOf("timeupdate", "Pilot", "600", "5"), (0..3).map(it::getString))
        }
        // The query would fail if the migrations had not created this table; a count of 0 shows it
        // starts empty.
        migrated.query("SELECT COUNT(*) FROM local_resume_info").use {
            it.moveToFirst()
            assertEquals(0, it.getInt(0))
        }
        database.close()
    }
}
