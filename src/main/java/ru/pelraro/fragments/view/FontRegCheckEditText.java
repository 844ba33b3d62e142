/*
 * An edit text that shows an error by adding a custom state to its drawable state and hands its
 * validity check to an ICheckable set from outside.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;

import gmail.google.mail.app.R;

import ru.pelraro.registration.ui.CheckEditTextInterface;
import ru.pelraro.registration.ui.ICheckable;
import ru.pelraro.uikit.view.FontEditText;
import ru.pelraro.widget.ErrorCapable;

/**
 * Special editText for registration
 */
public class FontRegCheckEditText extends FontEditText implements CheckEditTextInterface, ErrorCapable {
    /**
     * Merged into the drawable state when the error flag is set, so that state-list drawables can
     * show the error look.
     */
    private static final int[] ERROR_STATE = new int[] { R.attr.state_error };
    private ICheckable checkable;
    private boolean error = false;

    public FontRegCheckEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FontRegCheckEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FontRegCheckEditText(Context context) {
        this(context, null);
    }

    @Override
    public String getHintText() {
        return getHint().toString();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so the error attribute fits when it is merged in.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (error) {
            mergeDrawableStates(drawableState, ERROR_STATE);
        }
        return drawableState;
    }

    @Override
    public void setError(boolean error) {
        // Skips refreshDrawableState when the flag does not change.
        if (error != this.error) {
            this.error = error;
            refreshDrawableState();
        }
    }

    @Override
    public void setOnCheck(ICheckable checkable) {
        this.checkable = checkable;
    }

    @Override
    public boolean isCheck() {
        // With no checker set, the check always fails.
        return checkable != null ? checkable.onCheck(this) : false;
    }
}
