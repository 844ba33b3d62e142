package ru.pelraro.mailbox.content.folders;

import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Picks the list row of the message shown in the reader, by message id.
 */
public class MailMessageIdMatcher implements BaseMailMessagesAdapter.Matcher2<MailMessage> {

    private final String mMailMessageId;

    public MailMessageIdMatcher(String mailMessageId) {
        mMailMessageId = mailMessageId;
    }

    @Override
    public boolean isMatches(MailMessage other) {
        return other != null && mMailMessageId != null && mMailMessageId.equals(other.getId());
    }
}
