/*
 * Exposes the "continue watching" entry as a collection that holds only the total number of resume
 * items. The data is fetched again from the resume API each time it is read.
 */
package tv.vhx.watching

import io.reactivex.Single
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.systemCollection

/**
 * The user's "continue watching" list, the system collection -1.
 */
class ResumeManager(private val resumeApiClient: VimeoOTTApiClient.ResumeApiClient) {

    /**
     * Each read builds a new Single that fetches the first page of resume items and keeps only the
     * page's total count.
     */
    val asyncCollection: Single<Collection?>
        get() = resumeApiClient.items().map { page -> systemCollection(COLLECTION_ID, page.pagination.total) }

    companion object {
        const val COLLECTION_ID = -1L
    }
}
