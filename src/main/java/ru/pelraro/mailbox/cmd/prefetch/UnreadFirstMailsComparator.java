package ru.pelraro.mailbox.cmd.prefetch;

import java.util.Comparator;

import ru.pelraro.mailbox.content.MailMessage;

/**
 * Orders messages for prefetching: messages of the given folder come first, then unread before
 * read ones, then newest first.
 */
class UnreadFirstMailsComparator implements Comparator<MailMessage> {

    private final long mFolderId;

    UnreadFirstMailsComparator(long folderId) {
        mFolderId = folderId;
    }

    @Override
    public int compare(MailMessage lhs, MailMessage rhs) {
        boolean lhsInFolder = lhs.getFolderId() == mFolderId;
        boolean rhsInFolder = rhs.getFolderId() == mFolderId;
        if (lhsInFolder != rhsInFolder) {
            return lhsInFolder ? -1 : 1;
        }
        if (lhs.isUnread() != rhs.isUnread()) {
            return lhs.isUnread() ? -1 : 1;
        }
        return rhs.getDate().compareTo(lhs.getDate());
    }
}
