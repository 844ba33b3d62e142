/*
 * Shows a GregorianCalendar as text: setDate stores the value and immediately renders it with the
 * "dd MMM yyyy" pattern, and getDate returns that same stored instance.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class DateEditor extends TextView {
    private GregorianCalendar date;

    public GregorianCalendar getDate() {
        return date;
    }

    public void setDate(GregorianCalendar date) {
        this.date = date;
        setText(formatDate());
    }

    /**
     * Month names follow the default locale.
     */
    private final String formatDate() {
        return new SimpleDateFormat("dd MMM yyyy").format(date.getTime());
    }

    protected DateEditor() {
        super(null);
    }

    public DateEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
