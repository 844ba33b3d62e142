package ru.pelraro.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import ru.pelraro.fragments.mailbox.FilterFragment;

/**
 * Shows one mail filter (the "filter_id" and "account_name" extras).
 */
public class FilterActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the fragment itself.
        if (fm.findFragmentByTag("filter_fragment") == null) {
            fm.beginTransaction()
                    .add(android.R.id.content, FilterFragment.fromIntent(getIntent()), "filter_fragment")
                    .commit();
        }
    }
}
