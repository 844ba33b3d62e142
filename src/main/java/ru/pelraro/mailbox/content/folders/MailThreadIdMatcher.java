package ru.pelraro.mailbox.content.folders;

import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Picks the list row of the thread of the message shown in the reader, by thread id.
 */
public class MailThreadIdMatcher implements BaseMailMessagesAdapter.Matcher2<MailThreadRepresentation> {

    private final String mThreadId;

    public MailThreadIdMatcher(String threadId) {
        mThreadId = threadId;
    }

    @Override
    public boolean isMatches(MailThreadRepresentation other) {
        return other != null && other.getMailThread() != null && mThreadId != null
                && mThreadId.equals(other.getMailThread().getId());
    }
}
