package tv.vhx.util

import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * The brand's settings, read from the app's resources.
 */
object Branded {

    val appName: String
        get() = VHXApplication.getString(R.string.app_name)

    val siteId: Long
        get() = VHXApplication.getString(R.string.site_id).toLong()

    /**
     * A free (AVOD) brand lets everyone watch everything.
     */
    val isFree: Boolean
        get() = VHXApplication.res.getBoolean(R.bool.brand_is_free)
}
