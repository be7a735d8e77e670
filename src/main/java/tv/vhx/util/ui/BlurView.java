/*
 * Paints a blurred, dimmed picture of a chosen view group. takeSnapshot draws the source into a
 * bitmap an eighth as wide and as high, and onDraw stretches that bitmap over the view with
 * filtering, which gives the blur, then lays the dim colour over it. The snapshot is reused until
 * setBlurSource or onSizeChanged drops it, so later changes in the source do not show until then.
 */
package tv.vhx.util.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import tv.vhx.R;

/**
 * Shows a blurred, dimmed copy of its blur source: the source drawn at a small scale, stretched back
 * over the view with filtering, under a dim colour. Without a source it shows the dim colour.
 */
public class BlurView extends View {

    /**
     * Per-side divisor: a 1080×1920 source gives a 135×240 snapshot.
     */
    private static final int DOWNSCALE = 8;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect bounds = new Rect();
    private final int dimColor;

    @Nullable
    private ViewGroup blurSource;
    @Nullable
    private Bitmap snapshot;
    private boolean capturing;

    public BlurView(Context context) {
        this(context, null);
    }

    public BlurView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlurView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dimColor = ContextCompat.getColor(context, R.color.blur_view_dim_color);
    }

    @Nullable
    public ViewGroup getBlurSource() {
        return blurSource;
    }

    public void setBlurSource(@Nullable ViewGroup blurSource) {
        this.blurSource = blurSource;
        snapshot = null;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        snapshot = null;
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // Drawing the source draws this view too when it lies inside the source
        if (capturing) return;
        if (snapshot == null) {
            snapshot = takeSnapshot();
        }
        if (snapshot != null) {
            bounds.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(snapshot, null, bounds, paint);
        }
        canvas.drawColor(dimColor);
    }

    @Nullable
    private Bitmap takeSnapshot() {
        ViewGroup source = blurSource;
        // A source that has not been laid out gives no snapshot. Math.max keeps a source under 8
        // pixels on a side from asking for a zero-sized bitmap.
        if (source == null || source.getWidth() == 0 || source.getHeight() == 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(
                Math.max(1, source.getWidth() / DOWNSCALE),
                Math.max(1, source.getHeight() / DOWNSCALE),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The source draws at its own size, and the scale shrinks it into the bitmap.
        canvas.scale(1f / DOWNSCALE, 1f / DOWNSCALE);
        capturing = true;
        try {
            source.draw(canvas);
        } finally {
            capturing = false;
        }
        return bitmap;
    }
}
