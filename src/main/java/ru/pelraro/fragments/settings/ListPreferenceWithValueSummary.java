package ru.pelraro.fragments.settings;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * A list preference whose summary is the label of its current value: picking another item shows
 * that item's label at once. When the value has no label (no entries yet, or a value outside
 * them) the summary from the XML is shown instead.
 */
public class ListPreferenceWithValueSummary extends ListPreference {

    public ListPreferenceWithValueSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        // The summary follows the value, so the bound view has to be redrawn.
        notifyChanged();
    }

    @Override
    public CharSequence getSummary() {
        CharSequence entry = getEntry();
        if (TextUtils.isEmpty(entry)) {
            return super.getSummary();
        }
        return entry;
    }
}
