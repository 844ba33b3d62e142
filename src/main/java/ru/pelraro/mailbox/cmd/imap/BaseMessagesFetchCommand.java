/*
 * Shared IMAP fetch logic for message commands. Small helpers prefetch UIDs and internal dates in
 * one round trip. fetchMessages prefetches envelope, flags, structure and two headers, then
 * converts each IMAPMessage into a MailMessage for the given folder. Conversion picks the date,
 * builds the message id from folder, internal date and UID, copies addresses and flags, parses
 * X-Priority and walks the MIME tree to detect attachments.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.text.TextUtils;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.imap.IMAPStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.UIDFolder;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailPriority;

abstract class BaseMessagesFetchCommand<P, V> extends ImapCommand<P, V> {

    // формат приоритета - сообщение с приоритетом 1 Highest 2 High 3 Normal 4 Low 5 Lowest.
    // Однако различные почтовые агенты добавляют различные суффиксы ("3 (Normal)" и "3 - Normal")
    private static final Pattern PRIORITY_PATTERN = Pattern.compile("(\\d).*");

    public BaseMessagesFetchCommand(P params, IMAPStore store) {
        super(params, store);
    }

    protected void fetchUidAndDate(Folder folder, Message[] messages) throws MessagingException {
        FetchProfile profile = new FetchProfile();
        profile.add(UIDFolder.FetchProfileItem.UID);
        profile.add(IMAPFolder.FetchProfileItem.INTERNALDATE);
        folder.fetch(messages, profile);
    }

    protected void fetchInternalDate(Folder folder, Message[] messages) throws MessagingException {
        FetchProfile profile = new FetchProfile();
        profile.add(IMAPFolder.FetchProfileItem.INTERNALDATE);
        folder.fetch(messages, profile);
    }

    protected void fetchUid(Folder folder, Message[] messages) throws MessagingException {
        FetchProfile profile = new FetchProfile();
        profile.add(UIDFolder.FetchProfileItem.UID);
        folder.fetch(messages, profile);
    }

    /**
     * Requests UID, INTERNALDATE, FLAGS, ENVELOPE, CONTENT_INFO and the X-Priority and Date
     * headers in one fetch, so the getters in convertMessage work on data already fetched.
     */
    protected List<MailMessage> fetchMessages(Folder folder, MailBoxFolder folderInfo, Message[] messages) throws MessagingException {
        FetchProfile profile = new FetchProfile();
        profile.add(UIDFolder.FetchProfileItem.UID);
        profile.add(IMAPFolder.FetchProfileItem.INTERNALDATE);
        profile.add(IMAPFolder.FetchProfileItem.FLAGS);
        profile.add(IMAPFolder.FetchProfileItem.ENVELOPE);
        profile.add(IMAPFolder.FetchProfileItem.CONTENT_INFO);
        profile.add("X-Priority");
        profile.add("Date");
        folder.fetch(messages, profile);

        return convertMessages(messages, folderInfo);
    }

    private List<MailMessage> convertMessages(Message[] messages, MailBoxFolder folderInfo) throws MessagingException {
        // The output keeps the order of the input array, one MailMessage per message; each element
        // must be an IMAPMessage.
        ArrayList<MailMessage> result = new ArrayList<>(messages.length);
        for (Message message : messages) {
            result.add(convertMessage((IMAPMessage) message, folderInfo));
        }
        return result;
    }

    private MailMessage convertMessage(IMAPMessage input, MailBoxFolder folder) throws MessagingException {
        ImapValuesConverter converter = getValuesConverter();
        MailMessage output = new MailMessage();
        // The sent date comes from the Date header; when it is missing, the server's internal
        // received date is used instead.
        Date date = input.getSentDate();
        IMAPFolder folderManager = ((IMAPFolder) input.getFolder());
        if (date != null) {
            output.setDate(date);
        } else {
            output.setDate(input.getReceivedDate());
        }
        // The id joins, through the converter, the folder's full name, the received time in
        // milliseconds and the message UID.
        output.setId(converter.formatMessageIdParts(folderManager.getFullName(), input.getReceivedDate().getTime(), folderManager.getUID(input)));
        output.setAccountName(folder.getAccountName());
        output.setFolderId(folder.getId());
        // A missing subject becomes an empty string; any other subject is trimmed.
        output.setSubject(input.getSubject() == null ? "" : input.getSubject().trim());
        output.setFrom(converter.joinAddresses(input.getFrom()));
        output.setTo(converter.joinAddresses(input.getRecipients(Message.RecipientType.TO)));
        // Unread is the inverse of the SEEN flag; FLAGGED and ANSWERED map directly to flagged and
        // replied.
        output.setUnread(!input.isSet(Flags.Flag.SEEN));
        output.setFlagged(input.isSet(Flags.Flag.FLAGGED));
        output.setReplied(input.isSet(Flags.Flag.ANSWERED));
        output.setPriority(readPriority(input));
        output.setHasAttaches(hasAttachments(input));
        return output;
    }

    /**
     * Falls back to NORMAL when the header is absent or does not start with a digit. Otherwise the
     * captured digit goes to MailsListPriorityParser.
     */
    private MailPriority readPriority(IMAPMessage message) throws MessagingException {
        String[] header = message.getHeader("X-Priority");
        if (header != null && header.length > 0) {
            Matcher matcher = PRIORITY_PATTERN.matcher(header[0]);
            if (matcher.matches()) {
                return new MailPriority.MailsListPriorityParser().parsePriority(Integer.parseInt(matcher.group(1)));
            }
        }
        return MailPriority.NORMAL;
    }

    /**
     * Only multipart messages can report attachments. A MessagingException while reading the
     * content yields false, while an IOException is rethrown wrapped in a MessagingException.
     */
    public boolean hasAttachments(Message message) throws MessagingException {
        boolean result = false;
        try {
            if (message.isMimeType(MimeType.MULTIPART.toString())) {
                Multipart multiPart = (Multipart) message.getContent();
                result = hasAttachmentPart(multiPart);
            }
        } catch (MessagingException e) {

        } catch (IOException e) {
            throw new MessagingException("Cannot get content of message", e);
        }
        return result;
    }

    /**
     * Stops at the first part that is, or contains, an attachment.
     */
    private boolean hasAttachmentPart(Multipart multiPart) throws MessagingException, IOException {
        boolean result = false;
        for (int partCounter = 0; partCounter < multiPart.getCount(); partCounter++) {
            BodyPart part = multiPart.getBodyPart(partCounter);
            if (isAttachmentPart(part)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Nested multiparts are searched recursively. A leaf counts only if its disposition is
     * attachment, ignoring case, and it has a non-empty file name, so inline parts and nameless
     * attachments do not count.
     */
    private boolean isAttachmentPart(BodyPart part) throws IOException, MessagingException {
        boolean result;
        if (part.isMimeType(MimeType.MULTIPART.toString())) {
            Multipart multiPart = (Multipart) part.getContent();
            result = hasAttachmentPart(multiPart);
        } else {
            result = "attachment".equalsIgnoreCase(part.getDisposition()) && !TextUtils.isEmpty(part.getFileName());
        }
        return result;
    }
}
