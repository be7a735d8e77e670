/*
 * Room table storing, per collection, the video to resume and its update time.
 */
package tv.vhx.api.models.resume

import androidx.room.Entity
import java.util.Date

/**
 * With collectionId as sole primary key, each collection has at most one row.
 */
@Entity(
        tableName = "local_resume_info",
        primaryKeys = [
            "collectionId"
        ]
)
data class LocalResumeInfo(
        val collectionId: Long,
        val videoId: Long,
        val updatedAt: Date = Date()
)
