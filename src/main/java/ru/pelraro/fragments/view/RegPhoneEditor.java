/*
 * A phone-number editor whose drawable state also holds the custom state_error attribute while an
 * error is set, so state-list drawables can show it. setError sets the flag and refreshes the
 * drawable state, and getHintText gives the hint as a String.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;

import gmail.google.mail.app.R;

import ru.pelraro.widget.ErrorCapable;
import ru.pelraro.widget.PhoneEditor;

public class RegPhoneEditor extends PhoneEditor implements ErrorCapable {

    private static final int[] errorState = new int[]{R.attr.state_error};

    private boolean hasError = false;

    public RegPhoneEditor(final Context context) {
        this(context, null);
    }

    public RegPhoneEditor(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.autoCompleteTextViewStyle);
    }

    public RegPhoneEditor(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public String getHintText() {
        return getHint().toString();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        //Reserve one extra slot for the error state.
        final int[] extraSpaceState = super.onCreateDrawableState(extraSpace + 1);
        if (hasError) {
            mergeDrawableStates(extraSpaceState, errorState);
        }
        return extraSpaceState;
    }

    @Override
    public void setError(boolean errorStatus) {
        hasError = errorStatus;
        // refreshDrawableState makes the framework call onCreateDrawableState again, which reads
        // the new flag.
        refreshDrawableState();
    }
}
