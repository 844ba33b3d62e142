package ru.pelraro.uikit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import gmail.google.mail.app.R;

/**
 * A label that shows whether its field is in error, through the state_error drawable state.
 */
public class ErrorTextView extends TextView {

    private static final int[] ERROR_STATE_SET = {R.attr.state_error};

    private boolean mError;

    public ErrorTextView(Context context) {
        super(context);
    }

    public ErrorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ErrorTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setErrorState(boolean error) {
        if (mError != error) {
            mError = error;
            refreshDrawableState();
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (mError) {
            mergeDrawableStates(state, ERROR_STATE_SET);
        }
        return state;
    }
}
