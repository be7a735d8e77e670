package tv.vhx.util.chromecast;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.mediarouter.app.MediaRouteButton;

/**
 * A cast button whose icon follows the toolbar's colours: it keeps the icon it is given, so the
 * icon can be tinted as the toolbar changes.
 */
public class ThemeMediaRouteButton extends MediaRouteButton {

    @Nullable
    private Drawable remoteIndicatorDrawable;

    public ThemeMediaRouteButton(Context context) {
        super(context);
    }

    public ThemeMediaRouteButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemeMediaRouteButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Nullable
    public Drawable getRemoteIndicatorDrawable() {
        return remoteIndicatorDrawable;
    }

    @Override
    public void setRemoteIndicatorDrawable(@Nullable Drawable drawable) {
        // Stored so that setTintColor tints the same drawable the button draws.
        remoteIndicatorDrawable = drawable;
        super.setRemoteIndicatorDrawable(drawable);
    }

    /**
     * Tints the icon set with {@link #setRemoteIndicatorDrawable}; until one is set the
     * button keeps its theme's icon.
     */
    public void setTintColor(@ColorInt int color) {
        Drawable drawable = remoteIndicatorDrawable;
        // With no icon set, this does nothing.
        if (drawable != null) {
            DrawableCompat.setTint(drawable, color);
            // Redraws with the new tint.
            invalidate();
        }
    }
}
