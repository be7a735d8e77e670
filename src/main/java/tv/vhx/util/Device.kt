package tv.vhx.util

import android.content.res.Configuration
import android.os.Build
import android.util.TypedValue
import tv.vhx.VHXApplication

object Device {

    enum class Type { PHONE, TABLET, TV }

    private const val TABLET_MIN_SMALLEST_WIDTH_DP = 600

    /**
     * TV when the UI mode is television, tablet when the smallest width is at least 600dp, else phone.
     */
    val type: Type
        get() {
            // Read on every access, so it follows configuration changes.
            val configuration = VHXApplication.res.configuration
            return when {
                // The mask keeps only the type bits, because uiMode also carries the night-mode
                // flags.
                configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION -> Type.TV
                // TV is checked first, so a TV with a wide screen is never reported as a tablet.
                configuration.smallestScreenWidthDp >= TABLET_MIN_SMALLEST_WIDTH_DP -> Type.TABLET
                else -> Type.PHONE
            }
        }

    // The callers read these both as properties and as calls, so each has both forms.

    @JvmName("type")
    fun getType(): Type = type

    val isTv: Boolean
        get() = type == Type.TV

    @JvmName("isTvCall")
    fun isTv(): Boolean = isTv

    val isTablet: Boolean
        get() = type == Type.TABLET

    @JvmName("isTabletCall")
    fun isTablet(): Boolean = isTablet

    /** A phone or a tablet. */
    val isMobile: Boolean
        get() = type != Type.TV

    @JvmName("isMobileCall")
    fun isMobile(): Boolean = isMobile

    /** [Configuration.ORIENTATION_PORTRAIT] or [Configuration.ORIENTATION_LANDSCAPE]. */
    val orientation: Int
        get() = VHXApplication.res.configuration.orientation

    @JvmName("orientation")
    fun getOrientation(): Int = orientation

    /** The screen's width or height in pixels, whichever is smaller. */
    val smallerScreenDimension: Int
        get() = VHXApplication.res.displayMetrics.let { minOf(it.widthPixels, it.heightPixels) }

    /** The theme's action bar height in pixels. */
    val actionBarHeight: Int
        get() {
            val value = TypedValue()
            val context = VHXApplication.context
            // Gives 0 when the theme defines no action bar size.
            return if (context.theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) {
                TypedValue.complexToDimensionPixelSize(value.data, context.resources.displayMetrics)
            } else {
                0
            }
        }

    /**
     * Compares only the manufacturer, ignoring case.
     */
    private val isAmazonDevice: Boolean
        get() = Build.MANUFACTURER.equals("Amazon", ignoreCase = true)

    val isFireTv: Boolean
        get() = isAmazonDevice && type == Type.TV

    /**
     * Any Amazon device that is not in TV mode counts as a Fire tablet.
     */
    val isFireTablet: Boolean
        get() = isAmazonDevice && type != Type.TV
}
