/*
 * Compose screen for replies: it builds a DirectReplyFragment when the intent's previous folder
 * marks it as coming from drafts, otherwise a ReplyFragment.
 */
package ru.pelraro.ui.writemail;

import ru.pelraro.fragments.mailbox.newmail.DirectReplyFragment;
import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.fragments.mailbox.newmail.ReplyFragment;
import ru.pelraro.share.NewMailParameters;

public class ReplyActivity extends FilledMailActivity {

    @Override
    protected NewMailFragment createFragment(NewMailParameters parameters) {
        return isFromDrafts() ? DirectReplyFragment.newInstance(parameters) : ReplyFragment.newInstance(parameters);
    }
}
