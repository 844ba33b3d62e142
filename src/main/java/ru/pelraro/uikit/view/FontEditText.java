package ru.pelraro.uikit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Edit text in the app's font (see {@link FontTextView}).
 */
public class FontEditText extends EditText {

    public FontEditText(Context context) {
        this(context, null);
    }

    public FontEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public FontEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        FontTextView.applyFont(this);
    }

    /**
     * Applies the app font again (a password field calls it after switching between shown and
     * masked text).
     */
    public void refresh() {
        FontTextView.applyFont(this);
    }
}
