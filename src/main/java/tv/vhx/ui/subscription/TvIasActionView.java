package tv.vhx.ui.subscription;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.Nullable;
import tv.vhx.R;

/**
 * A row of the TV gates that the remote focuses and clicks: a title (android:text) with an optional
 * description, and either a text field (setEditable, with android:inputType) or a check box
 * (android:checkable, toggled by each click). Java, as the steps use both the property and the
 * call form of its members.
 */
public class TvIasActionView extends LinearLayout {

    /**
     * obtainStyledAttributes expects these ids in ascending order. Their positions (0 text, 1
     * hint, 2 checkable, 3 inputType) are the indexes read below.
     */
    private static final int[] ATTRS = {android.R.attr.text, android.R.attr.hint, android.R.attr.checkable, android.R.attr.inputType};

    private final TextView titleTextView;
    private final TextView descriptionTextView;
    private final EditText inputEditText;
    private final CheckBox checkBox;

    public TvIasActionView(Context context) {
        this(context, null);
    }

    public TvIasActionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The row is focusable and clickable as a whole, so the remote selects the row and not its
        // children.
        setFocusable(true);
        setClickable(true);
        inflate(context, R.layout.tv_ias_action_view, this);
        titleTextView = findViewById(R.id.tv_ias_action_title);
        descriptionTextView = findViewById(R.id.tv_ias_action_description);
        inputEditText = findViewById(R.id.tv_ias_action_input);
        checkBox = findViewById(R.id.tv_ias_action_check);

        // Attributes missing from the layout give a null title and hint, a row that is not
        // checkable, and plain text input.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, ATTRS);
        setTitle(typedArray.getString(0));
        inputEditText.setHint(typedArray.getText(1));
        boolean checkable = typedArray.getBoolean(2, false);
        inputEditText.setInputType(typedArray.getInt(3, InputType.TYPE_CLASS_TEXT));
        // Must come after the last read from the array.
        typedArray.recycle();

        // Rows start with no description and no field. setText or setEditable shows the field.
        setDescription(null);
        setEditable(false);
        checkBox.setVisibility(checkable ? VISIBLE : GONE);
    }

    @Override
    public boolean performClick() {
        // A click toggles the box only when the row is checkable. Click listeners then see the new
        // state.
        if (checkBox.getVisibility() == VISIBLE) checkBox.toggle();
        return super.performClick();
    }

    @Nullable
    public String getTitle() {
        return titleTextView.getText().toString();
    }

    public void setTitle(@Nullable String title) {
        titleTextView.setText(title);
    }

    @Nullable
    public String getDescription() {
        return descriptionTextView.getText().toString();
    }

    public void setDescription(@Nullable String description) {
        descriptionTextView.setText(description);
        // A description of spaces only also hides the line.
        descriptionTextView.setVisibility(description == null || description.trim().isEmpty() ? GONE : VISIBLE);
    }

    /**
     * What the row holds: the typed text of an editable row, else its title.
     */
    public String getText() {
        // The field is read only while it is shown.
        return inputEditText.getVisibility() == VISIBLE ? inputEditText.getText().toString() : getTitle();
    }

    /**
     * Puts {@code text} in the row's field (from an input dialog), making the row editable.
     */
    public void setText(@Nullable String text) {
        // Made editable first, so getText returns the typed text afterwards.
        setEditable(true);
        inputEditText.setText(text);
    }

    public EditText getInputEditText() {
        return inputEditText;
    }

    public void setEditable(boolean editable) {
        inputEditText.setVisibility(editable ? VISIBLE : GONE);
        // A hidden field also stops taking focus, so the remote stays on the row.
        inputEditText.setFocusable(editable);
        inputEditText.setFocusableInTouchMode(editable);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Children follow the row, so they show the disabled look as well.
        for (View child : new View[]{titleTextView, descriptionTextView, inputEditText, checkBox}) child.setEnabled(enabled);
    }
}
