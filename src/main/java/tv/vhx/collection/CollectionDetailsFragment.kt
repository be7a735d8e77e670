package tv.vhx.collection

import android.os.Bundle
import androidx.core.os.bundleOf
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.util.DeepLinkHelper

/**
 * The details of a collection (a series with its seasons, a season, a movie, a playlist or a
 * category) over its paged items.
 */
class CollectionDetailsFragment : ShownItemDetailsFragment<Collection>() {

    companion object {
        /**
         * [videoId] opens that video of the collection once the collection is shown;
         * [forceHideDetails] shows the items alone, as a grid.
         */
        fun newInstance(
            collectionId: Long,
            videoId: Long? = null,
            deepLinkParameters: DeepLinkHelper.DeepLinkParameters? = null,
            forceHideDetails: Boolean = false,
        ) = CollectionDetailsFragment().apply {
            // 0 stands for no video, since a Bundle long cannot hold null.
            arguments = bundleOf(
                ITEM_ID_EXTRA to collectionId,
                VIDEO_ID_EXTRA to (videoId ?: 0L),
                FORCE_HIDE_DETAILS_EXTRA to forceHideDetails,
            )
            // Set on the fragment itself, outside the arguments bundle.
            this.deepLinkParameters = deepLinkParameters
        }
    }

    override val screen: Screen
        get() = Screen.COLLECTION_DETAIL

    override fun load(arguments: Bundle) = loadCollection(arguments)

    /** Loads the collection that [arguments] name, in place of the one shown. */
    fun loadCollection(arguments: Bundle) {
        // The arguments are replaced first, so later reads such as the video id and hide details
        // match the new collection.
        this.arguments = arguments
        val collectionId = arguments.getLong(ITEM_ID_EXTRA)
        // forceUpdate skips any stored copy. A null collection throws, so the load fails and the
        // error is shown.
        model.loadItem(BrandInteractor.siteApiClient.collection(collectionId).get(forceUpdate = true).map { requireNotNull(it) })
    }
}
