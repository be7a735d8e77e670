/*
 * Click handler that opens a product's trailer through the home activity, as a
 * VideoDetailsFragment with the trailer display option, tagged with the trailer id as text.
 */
package tv.vhx.browse

import android.view.View
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.home.HomeActivity
import tv.vhx.navigation.NavigationOptions
import tv.vhx.ui.item.ContextParent
import tv.vhx.util.Device
import tv.vhx.video.VideoDetailsFragment

class ProductTrailerClickListener(
        private val clickedView: View,
        private val delayMillis: Long,
        private val homeActivity: HomeActivity?,
        private val trailerId: Long?,
        private val item: OTTProduct
) : View.OnClickListener {

    override fun onClick(v: View?) {

        // Prevent duplicate clicks from creating multiple VideoDetailsFragments.
        if (Device.isMobile()) {
            // On mobile the view ignores clicks for delayMillis, then a posted task makes it
            // clickable again.
            clickedView.isClickable = false
            clickedView.postDelayed({ clickedView.isClickable = true }, delayMillis)
        }

        // When homeActivity is null, the click only toggles clickability.
        homeActivity?.let {
            val fragment = VideoDetailsFragment.newInstance(
                    trailerId,
                    ContextParent.from(item),
                    displayOptions = arrayOf(NavigationOptions.TRAILER)
            )
            // A null trailerId gives the tag string "null".
            it.navigateToFragment(fragment, trailerId.toString())
        }
    }
}
