package ru.pelraro.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import ru.pelraro.util.LicenceInfo;

/**
 * Shows the licence text of one library the app uses (the "extra_licence_info" extra), titled
 * with the library's name.
 */
public class LicenceInfoActivity extends AnalyticActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LicenceInfo licence = (LicenceInfo) getIntent().getSerializableExtra("extra_licence_info");
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        TextView text = new TextView(this);
        text.setPadding(padding, padding, padding, padding);
        text.setTextIsSelectable(true);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
        if (licence != null) {
            text.setText(licence.getLicenceText());
            setTitle(licence.getLibraryName());
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
