package tv.vhx.util.ui.theme

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.util.Branded

/**
 * Reads the colours, drawables and dimensions of the current theme, and picks text colours that
 * stay readable on a given background.
 */
object ThemeManager {

    /**
     * Relative luminance runs from 0 to 1; above 0.5 counts as light. White is 1.0, while mid grey
     * #808080 is about 0.22 and so counts as dark.
     */
    private const val LIGHT_LUMINANCE_THRESHOLD = 0.5

    /**
     * The colour a theme attribute holds, or transparent when the theme has none.
     */
    @ColorInt
    fun getAttributeColor(context: Context?, @AttrRes attributeId: Int): Int {
        context ?: return Color.TRANSPARENT
        // A null context or an attribute the theme lacks gives transparent.
        val value = resolve(context, attributeId) ?: return Color.TRANSPARENT
        return when {
            // An attribute pointing to a colour resource is read through that resource.
            value.resourceId != 0 -> ContextCompat.getColor(context, value.resourceId)
            // An attribute holding a colour literal carries it in data.
            value.type in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT -> value.data
            else -> Color.TRANSPARENT
        }
    }

    /**
     * The drawable resource a theme attribute points to, or 0.
     */
    @DrawableRes
    fun getAttributeDrawable(context: Context?, @AttrRes attributeId: Int): Int =
        resolve(context, attributeId)?.resourceId ?: 0

    /**
     * The dimension resource a theme attribute points to, or 0.
     */
    @DimenRes
    fun getAttributeDimension(context: Context?, @AttrRes attributeId: Int): Int =
        resolve(context, attributeId)?.resourceId ?: 0

    @ColorInt
    fun getActionBarColor(context: Context?): Int =
        getAttributeColor(context, androidx.appcompat.R.attr.colorPrimary)

    /**
     * The colour of the icons and title on the action bar.
     */
    @ColorInt
    fun getActionBarTintColor(context: Context?): Int = getTextColor(getActionBarColor(context))

    @ColorInt
    fun getStatusBarColor(context: Context?): Int =
        getAttributeColor(context, androidx.appcompat.R.attr.colorPrimaryDark)

    @ColorInt
    fun getAppBackgroundColor(context: Context?): Int =
        getAttributeColor(context, android.R.attr.colorBackground)

    /**
     * True when the theme's status bar colour has luminance above 0.5, white for one.
     */
    fun isDefaultStatusBarColorLight(context: Context?): Boolean = isLight(getStatusBarColor(context))

    /**
     * The theme's primary text colour that reads on [backgroundColor]: the light theme's over a
     * light background, the dark theme's over a dark one.
     */
    @ColorInt
    fun getTextColor(@ColorInt backgroundColor: Int): Int = VHXApplication.getColor(
        if (isLight(backgroundColor)) R.color.light_theme_primary_text_color else R.color.dark_theme_primary_text_color
    )

    /**
     * Black or white, whichever reads on [color].
     */
    @ColorInt
    fun getContrastedColor(@ColorInt color: Int): Int = if (isLight(color)) Color.BLACK else Color.WHITE

    fun getTintedDrawable(context: Context?, @DrawableRes drawableId: Int, @ColorInt color: Int): Drawable? {
        // Mutated so tinting this drawable leaves others sharing its state untinted; null context
        // gives null.
        val drawable = context?.let { ContextCompat.getDrawable(it, drawableId) } ?: return null
        return DrawableCompat.wrap(drawable.mutate()).also { DrawableCompat.setTint(it, color) }
    }

    /**
     * Tints the backgrounds of [views] with the brand's focus colour.
     */
    fun tintBackground(vararg views: View?) {
        val tint = ColorStateList.valueOf(VHXApplication.getColor(Branded.focusColor))
        // Mutated so the tint stays on these views; null views and views without a background are
        // skipped.
        views.forEach { view -> view?.background?.mutate()?.setTintList(tint) }
    }

    private fun isLight(@ColorInt color: Int): Boolean = ColorUtils.calculateLuminance(color) > LIGHT_LUMINANCE_THRESHOLD

    private fun resolve(context: Context?, @AttrRes attributeId: Int): TypedValue? {
        val value = TypedValue()
        // References are followed to the final resource; null when the attribute does not resolve
        // or there is no context.
        return value.takeIf { context?.theme?.resolveAttribute(attributeId, it, true) == true }
    }
}
