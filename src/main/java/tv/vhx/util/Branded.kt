package tv.vhx.util

import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * The brand's settings, read from the app's resources.
 */
object Branded {

    val appName: String
        get() = VHXApplication.getString(R.string.app_name)
}
