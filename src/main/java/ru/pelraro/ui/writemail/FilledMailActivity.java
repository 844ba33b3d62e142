/*
 * Compose screen pre-filled from NewMailParameters carried in the launching intent. When
 * WriteActivity asks for the main fragment, createMainFragment reads those parameters and passes
 * them to createFragment, which subclasses override to choose the fragment type. On creation it
 * also posts a ChangeAccountAccessEvent through the accessor fragment, after WriteActivity's own
 * setup.
 */
package ru.pelraro.ui.writemail;

import android.os.Bundle;

import ru.pelraro.fragments.mailbox.newmail.BaseMailFragment;
import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.BaseMailActivity;

public class FilledMailActivity extends WriteActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        postAccessEvent(new BaseMailActivity.ChangeAccountAccessEvent(getAccessorFragment()));
    }

    protected NewMailParameters getNewMailParameters() {
        // Gives null when the intent has no such extra; SharingActivity overrides this to parse
        // the intent instead.
        return (NewMailParameters) getIntent().getSerializableExtra("extra_new_mail_params");
    }

    @Override
    protected NewMailFragment createMainFragment() throws AccessibilityException {
        return createFragment(getNewMailParameters());
    }

    protected NewMailFragment createFragment(NewMailParameters parameters) {
        return BaseMailFragment.createFragment(parameters, new SelectMailContent.ContentType[0]);
    }

    public boolean isFromDrafts() {
        // The -1 default means an intent without the extra is never treated as coming from drafts;
        // only the exact value 500000 counts.
        return getIntent().getLongExtra("previous_folder", -1L) == 500000L;
    }
}
