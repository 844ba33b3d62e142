package ru.pelraro.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import ru.pelraro.fragments.mailbox.EditFilterFragment;

/**
 * Edits the mail filter of the "filter_id" and "account_name" extras; started by the action_edit_filter intent.
 */
public class EditFilterActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the fragment itself.
        if (fm.findFragmentByTag("edit_filter_fragment") == null) {
            fm.beginTransaction()
                    .add(android.R.id.content, EditFilterFragment.newInstance(getIntent().getStringExtra("filter_id"), getIntent().getStringExtra("account_name")), "edit_filter_fragment")
                    .commit();
        }
    }
}
