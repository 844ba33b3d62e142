/*
 * Keeps earlier recipients when a suggestion is chosen, replacing only the text after the last
 * delimiter.
 */
package ru.pelraro.mailbox.addressbook;

import android.content.Context;
import android.text.TextUtils;
import android.widget.AutoCompleteTextView;

public class AutoCompleteTextViewCustom extends AutoCompleteTextView {

    public AutoCompleteTextViewCustom(Context context) {
        super(context);
    }

    @Override
    protected void replaceText(CharSequence text) {
        String origText = getText().toString();
        String newText = text.toString();
        if (!TextUtils.isEmpty(origText)) {
            int lastDelimeter = origText.lastIndexOf(',');
            if (lastDelimeter == -1) {
                lastDelimeter = origText.lastIndexOf(';');
            }
            if (lastDelimeter != -1) {
                newText = origText.substring(0, lastDelimeter);

                String newTextTrim = newText.trim();
                char lastChar = newTextTrim.charAt(newTextTrim.length() - 1);
                boolean needSplitter = lastChar != ',' && lastChar != ';';
                newText = new StringBuffer(newText).append((needSplitter ? ", " : "")).append(text).toString();
            }
        }
        super.replaceText(newText);
    }
}
