package ru.pelraro.uikit.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import ru.pelraro.uikit.utils.TypefaceCache;

/**
 * A text view in the app's font: Roboto Medium for bold text, Roboto Regular otherwise.
 */
public class FontTextView extends TextView {

    public FontTextView(Context context) {
        this(context, null);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(this);
    }

    public static String getFontFileName(Fonts font) {
        return font.getFileName();
    }

    /**
     * Gives a text view the app font that matches its style.
     */
    static void applyFont(TextView view) {
        if (view.isInEditMode()) {
            return;
        }
        Typeface current = view.getTypeface();
        Fonts font = current != null && current.isBold() ? Fonts.FONT_ROBOTO_MEDIUM : Fonts.FONT_ROBOTO_REGULAR;
        view.setTypeface(TypefaceCache.getTypeface(view.getContext(), "fonts/" + getFontFileName(font)));
    }
}
