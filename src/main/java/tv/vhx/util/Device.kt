package tv.vhx.util

import android.content.res.Configuration
import android.os.Build
import tv.vhx.VHXApplication

object Device {

    enum class Type { PHONE, TABLET, TV }

    private const val TABLET_MIN_SMALLEST_WIDTH_DP = 600

    /**
     * TV when the UI mode is television, tablet when the smallest width is at least 600dp, else phone.
     */
    val type: Type
        get() {
            val configuration = VHXApplication.res.configuration
            return when {
                configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION -> Type.TV
                configuration.smallestScreenWidthDp >= TABLET_MIN_SMALLEST_WIDTH_DP -> Type.TABLET
                else -> Type.PHONE
            }
        }

    private val isAmazonDevice: Boolean
        get() = Build.MANUFACTURER.equals("Amazon", ignoreCase = true)

    val isFireTv: Boolean
        get() = isAmazonDevice && type == Type.TV

    val isFireTablet: Boolean
        get() = isAmazonDevice && type != Type.TV
}
