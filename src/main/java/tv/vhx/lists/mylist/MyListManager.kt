package tv.vhx.lists.mylist

import io.reactivex.Single
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.systemCollection

/**
 * The user's watchlist, the system collection -2.
 */
class MyListManager(private val myListApiClient: VimeoOTTApiClient.MyListApiClient) {

    val asyncCollection: Single<Collection?>
        get() = myListApiClient.items().map { page -> systemCollection(COLLECTION_ID, page.pagination.total) }

    companion object {
        const val COLLECTION_ID = -2L
    }
}
