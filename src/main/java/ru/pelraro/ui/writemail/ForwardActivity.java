/*
 * Compose screen for forwarding: the filled-mail flow builds a ForwardFragment from the intent's
 * parameters.
 */
package ru.pelraro.ui.writemail;

import ru.pelraro.fragments.mailbox.newmail.ForwardFragment;
import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.share.NewMailParameters;

public class ForwardActivity extends FilledMailActivity {

    @Override
    protected NewMailFragment createFragment(NewMailParameters parameters) {
        return ForwardFragment.newInstance(parameters);
    }
}
