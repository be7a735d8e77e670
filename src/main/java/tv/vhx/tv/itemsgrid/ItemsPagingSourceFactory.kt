package tv.vhx.tv.itemsgrid

import android.os.Parcelable
import com.valrebex.player.ott.models.video.OttVideo
import kotlinx.parcelize.Parcelize
import tv.vhx.api.models.live.LiveEventVideo
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.data.CountableItemsPagingSource
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/**
 * Makes the paging source of a list of items; a null [contentType] lists nothing.
 */
class ItemsPagingSourceFactory(private val contentType: ContentType?) {

    /**
     * Parcelable so a content type can be kept in a Bundle, such as a fragment's arguments.
     */
    sealed class ContentType : Parcelable {
        /** The items of a collection (a system one too: -1 continue watching, -2 my list, -3 purchases). */
        @Parcelize
        data class Collection(val collectionId: Long, val sortBy: String? = null) : ContentType()

        /**
         * The items of a product.
         */
        @Parcelize
        data class Product(val productId: Long) : ContentType()

        /** The past videos of a live event. */
        @Parcelize
        data class LiveEvent(val liveEventId: Long, val sortBy: String? = null) : ContentType()

        companion object {
            /**
             * The children of a collection, product or live event; for a live event's video, the
             * event's videos; for another video, the list it was reached from. Null when there is no such list.
             */
            fun from(itemContext: ItemContext<*>, sortBy: String? = null): ContentType? =
                when (val item = itemContext.item) {
                    is tv.vhx.api.models.collection.Collection -> Collection(item.id, sortBy)
                    is OTTProduct -> Product(item.id)
                    is tv.vhx.api.models.live.LiveEvent -> LiveEvent(item.id, sortBy)
                    is LiveEventVideo -> LiveEvent(item.liveEvent.id, sortBy)
                    is OttVideo -> when (val parent = itemContext.parent) {
                        is ContextParent.Collection -> Collection(parent.id, sortBy)
                        is ContextParent.Product -> Product(parent.id)
                        // A video reached from no collection or product has no list to page.
                        null -> null
                    }
                    else -> null
                }
        }
    }

    /**
     * Each call makes a new source, since a source that has been invalidated cannot load again.
     */
    fun create(): CountableItemsPagingSource {
        val site = BrandInteractor.siteApiClient
        // For collections and products only the first emission is paged; a stream that ends with
        // no emission fails the load.
        return when (val type = contentType) {
            is ContentType.Collection -> CountableItemsPagingSource { page, pageSize ->
                site.collection(type.collectionId).items(page, pageSize, forceUpdate = true, sortBy = type.sortBy).firstOrError()
            }
            is ContentType.Product -> CountableItemsPagingSource { page, pageSize ->
                site.product(type.productId).items(page, pageSize, forceUpdate = true).firstOrError()
            }
            is ContentType.LiveEvent -> CountableItemsPagingSource { page, pageSize ->
                site.liveEvent(type.liveEventId).pastVideos(page, type.sortBy, pageSize)
            }
            // No content type pages nothing rather than failing.
            null -> CountableItemsPagingSource.empty
        }
    }
}
