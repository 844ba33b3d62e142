/*
 * An EditText that starts in a default-value state, exposed as an extra drawable state so a
 * selector can style it differently; the first text change not made by setDefaultValue leaves that
 * state for good, after which setDefaultValue has no effect.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import ru.pelraro.resources.R;

public class DefaultValueEditText extends EditText {

    private boolean showingDefault = true;

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            clearDefaultState();
        }

        @Override
        public void afterTextChanged(final Editable s) {
        }
    };

    public DefaultValueEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Attached after super returns, so text applied from XML attributes during construction
        // does not clear the default state.
        addTextChangedListener(textWatcher);
    }

    public DefaultValueEditText(final Context context) {
        this(context, null);
    }

    private void clearDefaultState() {
        if (showingDefault) {
            showingDefault = false;
            refreshDrawableState();
        }
    }

    @Override
    public int[] onCreateDrawableState(final int extraSpace) {
        // One extra slot is reserved so mergeDrawableStates has room to write the default-value
        // state into the returned array.
        final int[] childState = super.onCreateDrawableState(extraSpace + 1);

        if (showingDefault) {
            final int[] state = new int[] { R.attr.state_default_value };
            mergeDrawableStates(childState, state);
        }

        return childState;
    }

    public void setDefaultValue(final String defaultValue) {
        if (showingDefault) {
            // Detaching the watcher keeps this programmatic text from clearing the default state.
            removeTextChangedListener(textWatcher);
            setText(defaultValue);
            addTextChangedListener(textWatcher);
        }
    }
}
