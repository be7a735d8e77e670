/*
 * Each read of asyncCollection asks the purchases API for its items and turns the page's total
 * count into a system collection with id COLLECTION_ID and the localized purchases title.
 */
package tv.vhx.tvod

import io.reactivex.Single
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.systemCollection

/**
 * The products the user bought or rented, the system collection -3.
 */
class PurchasesManager(private val purchasesApiClient: VimeoOTTApiClient.PurchasesApiClient) {

    val asyncCollection: Single<Collection?>
        get() = purchasesApiClient.items().map { page -> systemCollection(COLLECTION_ID, page.pagination.total, VHXApplication.getString(R.string.general_your_purchases_title_text)) }

    companion object {
        const val COLLECTION_ID = -3L
    }
}
