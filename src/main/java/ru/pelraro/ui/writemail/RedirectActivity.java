/*
 * Compose screen for redirecting a message: it reuses the filled-mail flow but builds a
 * DraftFragment from the intent parameters.
 */
package ru.pelraro.ui.writemail;

import ru.pelraro.fragments.mailbox.newmail.DraftFragment;
import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.share.NewMailParameters;

public class RedirectActivity extends FilledMailActivity {

    @Override
    protected NewMailFragment createFragment(NewMailParameters parameters) {
        return DraftFragment.newInstance(parameters);
    }
}
