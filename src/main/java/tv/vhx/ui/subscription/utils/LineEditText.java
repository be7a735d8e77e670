/*
 * Wraps an EditText with an underline and an error line, and hands typing events to callbacks the
 * owner sets. Each text change first clears the error state, then passes the new text to
 * onTextChangedAction. The keyboard's action key passes the text and the action id to
 * onEditingDoneAction. validate() runs textValidator on the current text and shows or clears the
 * error through showError, the one place that changes the error line and the underline.
 */
package tv.vhx.ui.subscription.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import tv.vhx.R;

/**
 * A text field on a line, with its error message below. The owner gives a validator that
 * {@link #validate()} applies, an action run on every change and one run when editing is done
 * (the keyboard's action key).
 * Written in Java, as its getters and setters serve both the property and the call form the steps use.
 */
public class LineEditText extends LinearLayout {

    /**
     * Read by index in the constructor, with the hint at 0 and the input type at 1. Reordering
     * this array breaks those reads.
     */
    private static final int[] ATTRS = {android.R.attr.hint, android.R.attr.inputType};

    private final EditText editText;
    private final View line;
    private final TextView errorTextView;

    @Nullable private String errorMessage;
    @Nullable private Function1<String, Boolean> textValidator;
    @Nullable private Function1<String, Unit> onTextChangedAction;
    @Nullable private Function2<String, Integer, Unit> onEditingDoneAction;

    public LineEditText(Context context) {
        this(context, null);
    }

    public LineEditText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.line_edit_text, this);
        editText = findViewById(R.id.line_edit_text_field);
        line = findViewById(R.id.line_edit_text_line);
        errorTextView = findViewById(R.id.line_edit_text_error);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, ATTRS);
        editText.setHint(typedArray.getText(0));
        // A layout without an inputType gets a plain text field.
        editText.setInputType(typedArray.getInt(1, InputType.TYPE_CLASS_TEXT));
        typedArray.recycle();

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears a shown error, so a message from a failed validate lasts only
                // until the user types.
                showError(false);
                if (onTextChangedAction != null) onTextChangedAction.invoke(getText());
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
        editText.setOnEditorActionListener((view, actionId, event) -> {
            // With no action set, returning false leaves the key to the EditText's own handling.
            // Returning true marks the action as consumed.
            if (onEditingDoneAction == null) return false;
            onEditingDoneAction.invoke(getText(), actionId);
            return true;
        });
    }

    @NonNull
    public EditText getEditText() {
        return editText;
    }

    @NonNull
    public String getText() {
        return editText.getText().toString();
    }

    @Nullable
    public CharSequence getHint() {
        return editText.getHint();
    }

    public void setHint(@Nullable CharSequence hint) {
        editText.setHint(hint);
    }

    @Nullable
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * This only sets the text. Whether the message shows is decided at the next showError, which
     * never shows a null or empty message.
     */
    public void setErrorMessage(@Nullable String errorMessage) {
        this.errorMessage = errorMessage;
        errorTextView.setText(errorMessage);
    }

    @Nullable
    public Function1<String, Boolean> getTextValidator() {
        return textValidator;
    }

    public void setTextValidator(@Nullable Function1<String, Boolean> textValidator) {
        this.textValidator = textValidator;
    }

    @Nullable
    public Function1<String, Unit> getOnTextChangedAction() {
        return onTextChangedAction;
    }

    public void setOnTextChangedAction(@Nullable Function1<String, Unit> onTextChangedAction) {
        this.onTextChangedAction = onTextChangedAction;
    }

    @Nullable
    public Function2<String, Integer, Unit> getOnEditingDoneAction() {
        return onEditingDoneAction;
    }

    public void setOnEditingDoneAction(@Nullable Function2<String, Integer, Unit> onEditingDoneAction) {
        this.onEditingDoneAction = onEditingDoneAction;
    }

    /**
     * Applies the validator to the current text and shows the error message when it fails; with no
     * validator the text counts as valid.
     */
    public boolean validate() {
        // With no validator the text passes, so validate returns true and clears any shown error.
        boolean valid = textValidator == null || textValidator.invoke(getText());
        showError(!valid);
        return valid;
    }

    private void showError(boolean show) {
        // The underline's activated state follows show even without a message, so a failure with a
        // null or empty message only marks the line.
        boolean visible = show && errorMessage != null && !errorMessage.isEmpty();
        errorTextView.setVisibility(visible ? VISIBLE : GONE);
        line.setActivated(show);
    }
}
