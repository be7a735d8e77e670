package tv.vhx.ui.subscription.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.Nullable;
import tv.vhx.R;

/**
 * The phone gates' button: a title (android:text in layouts) over an optional description, such
 * as a plan's name over its price. Java, as the steps use both the property and the setter form.
 */
public class IconDescriptionButton extends LinearLayout {

    /**
     * Index 0 of the TypedArray read below is android:text.
     */
    private static final int[] ATTRS = {android.R.attr.text};

    private final TextView titleTextView;
    private final TextView descriptionTextView;

    public IconDescriptionButton(Context context) {
        this(context, null);
    }

    public IconDescriptionButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);
        // inflate adds the layout's views as children of this button, so findViewById below finds
        // them.
        inflate(context, R.layout.icon_description_button, this);
        titleTextView = findViewById(R.id.icon_description_button_title);
        descriptionTextView = findViewById(R.id.icon_description_button_description);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, ATTRS);
        // getString gives null when the attribute is absent, and the title is then empty.
        setTitle(typedArray.getString(0));
        typedArray.recycle();
        // The description starts hidden until a caller sets one.
        setDescription(null);
    }

    @Nullable
    public String getTitle() {
        // A null title reads back as an empty string.
        return titleTextView.getText().toString();
    }

    public void setTitle(@Nullable String title) {
        titleTextView.setText(title);
    }

    @Nullable
    public String getDescription() {
        return descriptionTextView.getText().toString();
    }

    /**
     * A null or blank description hides the line.
     */
    public void setDescription(@Nullable String description) {
        descriptionTextView.setText(description);
        // Text that is only whitespace is still set, but the line is hidden.
        descriptionTextView.setVisibility(description == null || description.trim().isEmpty() ? GONE : VISIBLE);
    }
}
