/*
 * Reports whether the device has a connected network, using the system connectivity service looked
 * up once.
 */
package tv.vhx.util

import android.content.Context
import android.net.ConnectivityManager
import tv.vhx.VHXApplication

object ConnectivityHelper {

    private val connectivityManager by lazy {
        VHXApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    val hasNetworkAccess: Boolean
        get() {
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            // A missing active network counts as no access.
            return activeNetworkInfo != null && activeNetworkInfo.isConnected
        }


}
