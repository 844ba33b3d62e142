/*
 * Identifies a fetched IMAP message together with its folder, for sorting and for use as a hash
 * key. Ordering uses a date-and-UID comparator with the folder's full name as tie-breaker.
 * Equality and hashing use the folder, the received date and the message number.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.support.annotation.NonNull;

import com.sun.mail.imap.MessageDateAndUidComparator;

import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;

import ru.pelraro.mailbox.content.MailBoxFolder;

class ImapMessageKey implements Comparable {
    private final MailBoxFolder folder;
    private final Message message;
    /**
     * A single comparator shared by all instances; it is given the two wrapped messages.
     */
    private static final MessageDateAndUidComparator comparator = new MessageDateAndUidComparator();

    @Override
    public int compareTo(Object another) {
        // Casts without checking, so comparing with any other type throws ClassCastException.
        return compareByDateAndUid((ImapMessageKey) another);
    }

    public ImapMessageKey(MailBoxFolder folder, Message message) {
        this.folder = folder;
        this.message = message;
    }

    public int compareByDateAndUid(@NonNull ImapMessageKey another) {
        final int cmp = comparator.compare(message, another.message);
        // Example: when the comparator ranks two messages equal, they are ordered by folder full
        // name, so INBOX sorts before Sent.
        return cmp == 0 ? folder.getFullName().compareTo(another.folder.getFullName()) : cmp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ImapMessageKey that = (ImapMessageKey) o;

        return getMessageNumber() == that.getMessageNumber() && getFolder().equals(that.getFolder()) && getReceivedDate().equals(that.getReceivedDate());

    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal keys produce equal hashes.
        int result = getFolder().hashCode();
        result = 31 * result + getReceivedDate().hashCode();
        result = 31 * result + getMessageNumber();
        return result;
    }

    public MailBoxFolder getFolder() {
        return folder;
    }

    public Date getReceivedDate() {
        try {
            return message.getReceivedDate();
        } catch (MessagingException e) {
            // The checked MessagingException is rethrown unchecked, because equals and hashCode
            // call this getter and cannot declare checked exceptions.
            throw new RuntimeException(e);
        }
    }

    public int getMessageNumber() {
        return message.getMessageNumber();
    }


}
