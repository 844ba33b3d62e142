/*
 * An auto-completing email field whose only input filter rejects Cyrillic letters: an insertion
 * containing any of them is discarded entirely and an error dialog built from string resources is
 * shown, while other input passes untouched.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import ru.pelraro.resources.R;
import ru.pelraro.uikit.dialog.CustomDialog;

public class EmailEdit extends AutoCompleteTextView {

    public EmailEdit(Context context) {
        this(context, null);
    }

    /**
     * @see android.widget.TextView#TextView(android.content.Context,
     *      android.util.AttributeSet)
     */
    public EmailEdit(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    /**
     * @see android.widget.TextView#TextView(android.content.Context,
     *      android.util.AttributeSet, int)
     */
    public EmailEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Runs from the three-argument constructor, which the other two constructors delegate to,
        // so every instance gets the filter.
        installFilters();
    }

    void installFilters() {
        InputFilter[] filters = new InputFilter[1];

        filters[0] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Only the inserted range of source from start to end is scanned; the text already
                // in dest is not checked.
                for (int i = start; i < end; i++) {
                    Character ch = source.charAt(i);

                    // Reject Cyrillic letters
                    if ((ch >= '\u0430' && ch <= '\u044f') || (ch >= '\u0410' && ch <= '\u042f')) {
                        String errorMessage = getContext().getResources().getString(R.string.email_invalid_chars_message);
                        String title = getContext().getResources().getString(R.string.email_invalid_chars_title);
                        showErrorDialog(getContext(), errorMessage, title);
                        // Returning an empty string drops the whole inserted chunk, so pasting a
                        // mixed string inserts nothing; a dialog appears for each rejected
                        // insertion.
                        return "";
                    }
                }

                // Null tells the framework to accept the source unchanged.
                return null;
            }
        };

        // setFilters replaces the whole filter array, so filters from XML attributes such as
        // maxLength are no longer applied.
        setFilters(filters);
    }

    public static void showErrorDialog(final Context context, final String errorMessage, final String errorTitle) {
        CustomDialog errorDialog = new CustomDialog.DialogBuilder(context).create();
        errorDialog.setMessage(errorMessage);
        errorDialog.setTitle(errorTitle);
        errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.dialog_positive_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {

            }
        });
        errorDialog.setCancelable(false);
        errorDialog.show();
    }
}
