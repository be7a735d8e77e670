/*
 * Re-themes the cast button in a toolbar menu. It finds the cast item's action view and checks
 * that it is a ThemeMediaRouteButton. It then reads the remote-indicator drawable from the
 * MediaRouter theme and tints it with the dark-theme primary text color. Finally it copies the
 * button's drawable state onto the drawable, installs it on the button, and returns the button.
 */
package tv.vhx.extension

import android.view.ContextThemeWrapper

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import tv.vhx.R
import tv.vhx.util.chromecast.ThemeMediaRouteButton

fun Toolbar.patchMediaRouteButtonTheme() : ThemeMediaRouteButton? {
    // The result is null when the cast item is missing, has no action view, or holds another view
    // type.
    return menu.findItem(R.id.action_cast)?.actionView?.let { view ->
        val mediaRouteButton: ThemeMediaRouteButton? = view as? ThemeMediaRouteButton
        if (mediaRouteButton != null) {
            val contextThemeWrapper = ContextThemeWrapper(context, androidx.mediarouter.R.style.Theme_MediaRouter)
            val color = ContextCompat.getColor(context, R.color.dark_theme_primary_text_color)
            val styledAttributes = contextThemeWrapper.obtainStyledAttributes(
                null,
                androidx.mediarouter.R.styleable.MediaRouteButton,
                androidx.mediarouter.R.attr.mediaRouteButtonStyle, 0
            )
            val remoteIndicatorDrawable = styledAttributes.getDrawable(androidx.mediarouter.R.styleable.MediaRouteButton_externalRouteEnabledDrawable)
            styledAttributes.recycle()
            remoteIndicatorDrawable?.let { drawable ->
                DrawableCompat.setTint(drawable, color)
                drawable.state = mediaRouteButton.drawableState
                mediaRouteButton.remoteIndicatorDrawable = drawable
            }
        }
        return mediaRouteButton
    }
}
