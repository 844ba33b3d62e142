package ru.pelraro.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import ru.pelraro.fragments.mailbox.ContactInfoFragment;

/**
 * Shows one contact of a mail (the "contactInfo" extra).
 */
public class ContactActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the fragment itself.
        if (fm.findFragmentByTag("contact_info_fragment") == null) {
            fm.beginTransaction()
                    .add(android.R.id.content, ContactInfoFragment.newInstance((ContactInfoFragment.ContactInfo) getIntent().getSerializableExtra("contactInfo")), "contact_info_fragment")
                    .commit();
        }
    }
}
