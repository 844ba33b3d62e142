package ru.pelraro.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import ru.pelraro.fragments.mailbox.NewFilterFragment;

/**
 * Creates a mail filter for the account in the "account_name" extra, prefilled with the senders of the "from_emails" extra; started by the action_add_filter intent.
 */
public class NewFilterActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the fragment itself.
        if (fm.findFragmentByTag("new_filter_fragment") == null) {
            fm.beginTransaction()
                    .add(android.R.id.content, NewFilterFragment.newInstance(getIntent().getStringExtra("account_name"), getIntent().getStringArrayExtra("from_emails")), "new_filter_fragment")
                    .commit();
        }
    }
}
