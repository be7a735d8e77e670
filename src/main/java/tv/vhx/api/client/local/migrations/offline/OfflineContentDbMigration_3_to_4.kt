/*
 * Room migration from schema version 3 to 4 that only adds a local_resume_info table and leaves
 * existing tables and rows untouched.
 */
package tv.vhx.api.client.local.migrations.offline

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object OfflineContentDbMigration_3_to_4: Migration(3, 4) {

    /**
     * Making collectionId the primary key keeps one row per collection.
     */
    private const val CREATE_LOCAL_RESUME_TABLE = "CREATE TABLE IF NOT EXISTS `local_resume_info` " +
            "(`collectionId` INTEGER NOT NULL, `videoId` INTEGER NOT NULL, " +
            "`updatedAt` INTEGER NOT NULL, PRIMARY KEY(`collectionId`))"

    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL(CREATE_LOCAL_RESUME_TABLE)
    }
}
