/*
 * Supplies a FeedbackFragment as the main compose fragment, built without any mail parameters from
 * the intent.
 */
package ru.pelraro.ui.writemail;

import ru.pelraro.fragments.mailbox.newmail.FeedbackFragment;
import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;

public class FeedbackActivity extends WriteActivity {

    @Override
    protected NewMailFragment createMainFragment() {
        return FeedbackFragment.newInstance();
    }
}
