package ru.pelraro.mailbox.cmd.imap;

import java.util.Comparator;
import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.UIDFolder;

/**
 * Orders IMAP messages newest first by their internal (received) date; messages with the same
 * date are ordered by UID, larger first, so their order is stable. The UIDs of such messages must
 * have been fetched before sorting.
 */
class MessageDateAndUidComparator implements Comparator<Message> {

    @Override
    public int compare(Message lhs, Message rhs) {
        try {
            Date lhsDate = lhs.getReceivedDate();
            Date rhsDate = rhs.getReceivedDate();
            int cmp = rhsDate.compareTo(lhsDate);
            if (cmp == 0) {
                long lhsUid = ((UIDFolder) lhs.getFolder()).getUID(lhs);
                long rhsUid = ((UIDFolder) rhs.getFolder()).getUID(rhs);
                cmp = rhsUid < lhsUid ? -1 : (rhsUid == lhsUid ? 0 : 1);
            }
            return cmp;
        } catch (MessagingException e) {
            throw new IllegalStateException("Can't read the date or uid of a message", e);
        }
    }
}
