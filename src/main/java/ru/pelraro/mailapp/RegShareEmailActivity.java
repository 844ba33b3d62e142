package ru.pelraro.mailapp;

import android.os.Bundle;

import gmail.google.mail.app.R;
import ru.pelraro.fragments.mailbox.RegShareEmailChooserFragment;
import ru.pelraro.fragments.mailbox.RegShareSmsChooserFragment;
import ru.pelraro.ui.BaseMailActivity;

/**
 * Tells contacts about the user's mailbox by e-mail or by SMS: the layout the intent names
 * ("extra_content_view") says which, the message template comes as "msg_type".
 */
public class RegShareEmailActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layout = getIntent().getIntExtra("extra_content_view", R.layout.reg_share_email_chooser_activity);
        setContentView(layout);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.share_fragment_container, layout == R.layout.reg_share_sms_chooser_activity
                            ? new RegShareSmsChooserFragment() : new RegShareEmailChooserFragment())
                    .commit();
        }
    }
}
