/*
 * Preference row whose click opens an activity named in XML. The click passes along the row's key,
 * title and default, plus the dataset attribute strings, under the extra names SwitchActivity and
 * SocialPushFilterActivity read. Attributes are read once during construction, and the default
 * comes from onGetDefaultValue.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;

import ru.pelraro.mailapp.Styles;

public class SwitchScreenPreference extends Preference {

    private String dataSetKey;
    private String checkedDatasetKey;
    private String reservedCheckedDatasetKey;
    private String emptyDatasetTitle;
    private String targetClassName;
    private boolean defaultValue;

    private OnPreferenceClickListener clickListener = new OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            try {
                // The class is looked up by the XML-supplied name. An unknown name is printed and
                // false is returned, so the click is reported as not handled.
                Intent intent = new Intent(getContext(), Class.forName(targetClassName));
                intent.putExtra("extra_key", getKey());
                intent.putExtra("extra_title", getTitle());
                intent.putExtra("extra_default_value", defaultValue);
                intent.putExtra("extra_data_set_key", dataSetKey);
                intent.putExtra("extra_checked_dataset_key", checkedDatasetKey);
                intent.putExtra("extra_reserved_checked_dataset_key", reservedCheckedDatasetKey);
                intent.putExtra("extra_empty_dataset_title", emptyDatasetTitle);
                getContext().startActivity(intent);
                return true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        }
    };

    public SwitchScreenPreference(Context context) {
        super(context);
        init(context, null);
    }

    public SwitchScreenPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SwitchScreenPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // The code-only constructor passes null attrs, which leaves every dataset field and the
        // target class name null.
        if (attrs != null) {
            readAttributes(context, attrs);
        }
        setOnPreferenceClickListener(clickListener);
    }

    protected void readAttributes(Context context, AttributeSet attrs) {
        TypedArray array = null;
        try {
            array = context.obtainStyledAttributes(attrs, Styles.RoundedImageViewAttrs.switchScreenPreferenceAttrs, 0, 0);

            // Indices 0 to 4 follow the order of entries in switchScreenPreferenceAttrs, so
            // reordering that array changes which field gets which value. The finally block
            // recycles the array even if a read throws.
            dataSetKey = array.getString(0);
            checkedDatasetKey = array.getString(1);
            reservedCheckedDatasetKey = array.getString(2);
            emptyDatasetTitle = array.getString(3);
            targetClassName = array.getString(4);
        } finally {
            if (array != null) {
                array.recycle();
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray array, int index) {
        // Preference calls this from its constructor when a default value attribute is present.
        // defaultValue has no initializer, so the value set during the superclass constructor
        // survives; without the attribute it stays false.
        defaultValue = array.getBoolean(index, false);
        return defaultValue;
    }
}
