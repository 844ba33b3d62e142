/*
 * Stand-in for the JavaMail addition that orders IMAP messages by date, then by UID (absent from
 * com.sun.mail:android-mail). Newest first: the received date is taken, else the sent date;
 * messages without a date come last; equal dates fall back to the UID in the message's folder,
 * larger first (the message number once the folder is closed).
 */
package com.sun.mail.imap;

import java.util.Comparator;
import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;

public class MessageDateAndUidComparator implements Comparator<Message> {
    @Override
    public int compare(Message left, Message right) {
        int byDate = compareDates(dateOf(right), dateOf(left));
        if (byDate != 0) {
            return byDate;
        }
        long leftUid = uidOf(left);
        long rightUid = uidOf(right);
        return rightUid < leftUid ? -1 : (leftUid == rightUid ? 0 : 1);
    }

    private static int compareDates(Date left, Date right) {
        if (left == null || right == null) {
            return left == right ? 0 : (left == null ? -1 : 1);
        }
        return left.compareTo(right);
    }

    private static Date dateOf(Message message) {
        try {
            Date date = message.getReceivedDate();
            return date != null ? date : message.getSentDate();
        } catch (MessagingException | IllegalStateException e) {
            return null;
        }
    }

    private static long uidOf(Message message) {
        if (message.getFolder() instanceof IMAPFolder) {
            try {
                return ((IMAPFolder) message.getFolder()).getUID(message);
            } catch (MessagingException | IllegalStateException e) {
                return message.getMessageNumber();
            }
        }
        return message.getMessageNumber();
    }
}
