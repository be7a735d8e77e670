/*
 * Builds a horizontal badge from two text views made in code: a bold white title on a rounded
 * coloured pill, and an optional label after it. setState pushes a LiveBadgeState into these
 * views, picking the pill colour from whether the state is active and hiding the label when it is
 * empty. The last state given is kept for getState.
 */
package tv.vhx.ui.live;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import tv.vhx.R;

/**
 * The live badge: its title on a pill, red while active and grey otherwise, and its label beside
 * it when there is one. A player badge that is not visible hides the view.
 */
public class LiveBadgeView extends LinearLayout {

    private final TextView titleView;
    private final TextView labelView;
    /**
     * One drawable is kept as the title's background, so setState only recolours it instead of
     * building a new one.
     */
    private final GradientDrawable titleBackground = new GradientDrawable();

    @Nullable
    private LiveBadgeState state;

    public LiveBadgeView(Context context) {
        this(context, null);
    }

    public LiveBadgeView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveBadgeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // Padding and corner radius are in dp converted to pixels; for example, 4 dp is 8 px at a
        // density of 2.
        int padding = dp(4);
        titleBackground.setCornerRadius(dp(2));
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(Color.WHITE);
        titleView.setPadding(padding, 0, padding, 0);
        titleView.setBackground(titleBackground);
        addView(titleView);

        labelView = new TextView(context);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        labelView.setTextColor(Color.WHITE);
        labelView.setPadding(padding, 0, 0, 0);
        labelView.setVisibility(GONE);
        addView(labelView);
    }

    @Nullable
    public LiveBadgeState getState() {
        return state;
    }

    /**
     * A null state hides the badge.
     */
    public void setState(@Nullable LiveBadgeState state) {
        this.state = state;
        if (state == null) {
            // Returns early, so the views keep their old text and only the visibility changes.
            setVisibility(GONE);
            return;
        }
        titleView.setText(state.getTitleResourceId());
        titleBackground.setColor(ContextCompat.getColor(getContext(),
                state.getActive() ? R.color.live_badge_active_color : R.color.live_badge_inactive_color));
        labelView.setText(state.getLabel());
        labelView.setVisibility(state.getLabel().isEmpty() ? GONE : VISIBLE);
        // Only a player badge state changes the visibility when the state is not null; other
        // states leave it as it was, so a badge hidden by a null state stays hidden.
        if (state instanceof PlayerLiveBadgeState) {
            setVisibility(((PlayerLiveBadgeState) state).getVisible() ? VISIBLE : GONE);
        }
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
