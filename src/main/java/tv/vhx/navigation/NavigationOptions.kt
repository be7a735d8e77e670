package tv.vhx.navigation

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * How a screen is to be shown: as a trailer, and with the site page ([contextualUrl]) it was
 * opened from.
 */
@Parcelize
data class NavigationOptions(
    val isTrailer: Boolean = false,
    val contextualUrl: String? = null
) : Parcelable {

    companion object {
        /**
         * A shared instance for trailers, with no contextual URL.
         */
        val TRAILER = NavigationOptions(isTrailer = true)
    }
}
