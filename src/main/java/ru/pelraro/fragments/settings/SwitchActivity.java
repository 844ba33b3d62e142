/*
 * Base activity for a settings screen headed by an on/off switch tied to one boolean in default
 * shared preferences. onCreate reads that preference key, its default and the action bar title
 * from intent extras. A subclass then calls initSwitchView, which inserts the switch layout above
 * the list, or bindSwitch with its own switch. Each change writes the boolean under the key and
 * swaps the on/off label.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmail.google.mail.app.R;

public abstract class SwitchActivity extends BaseSettingsActivity implements CompoundButton.OnCheckedChangeListener {

    private boolean defaultValue;
    private String key;
    private SwitchCompat switchWidget;
    private TextView labelView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent arguments = getIntent();
        // key and defaultValue must be set before bindSwitch runs, because it reads the stored
        // value; subclasses bind after calling super.onCreate.
        defaultValue = arguments.getBooleanExtra("extra_default_value", false);
        key = arguments.getStringExtra("extra_key");
        getActionBar().setTitle(arguments.getStringExtra("extra_title"));
    }

    protected void initSwitchView() {
        // This assumes the list's parent is a LinearLayout. Its top padding is zeroed and the
        // switch row is inserted at index 0, above the list.
        ViewGroup root = (LinearLayout) findViewById(android.R.id.list).getParent();
        root.setPadding(root.getPaddingLeft(), 0, root.getPaddingRight(), root.getPaddingBottom());

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View topView = inflater.inflate(R.layout.switch_preference, root, false);
        root.addView(topView, 0);

        SwitchCompat switchWidget = (SwitchCompat) topView.findViewById(R.id.switch_widget);
        bindSwitch(switchWidget);
    }

    /**
     * The current layout must contain switch_label and switch_layout. A tap on the row toggles the
     * switch and calls onCheckedChanged directly with a null button; no checked-change listener is
     * registered on the switch here.
     */
    protected void bindSwitch(SwitchCompat switchWidget) {
        this.switchWidget = switchWidget;
        labelView = (TextView) findViewById(R.id.switch_label);
        updateLabel(readStoredValue());
        findViewById(R.id.switch_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SwitchActivity.this.switchWidget.toggle();
                onCheckedChanged(null, SwitchActivity.this.switchWidget.isChecked());
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateLabel(isChecked);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, isChecked);
        editor.apply();
    }

    /**
     * This also sets the switch's checked state, so one call keeps the switch and its label in
     * step.
     */
    protected void updateLabel(boolean enable) {
        setSwitchChecked(enable);
        if (enable) {
            labelView.setText(R.string.switch_compat_label_on);
        } else {
            labelView.setText(R.string.switch_compat_label_off);
        }
    }

    public SwitchCompat getSwitch() {
        return switchWidget;
    }

    /**
     * Falls back to the intent's default when nothing is stored under the key.
     */
    public boolean readStoredValue() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getBoolean(key, defaultValue);
    }

    public void setSwitchChecked(boolean enable) {
        switchWidget.setChecked(enable);
    }

    public String getKey() {
        return key;
    }
}
