/*
 * Builds the full MailMessageContent for a message the caller already holds as a MailMessage. The
 * message id is parsed into a folder and a UID, the folder is opened read-only, and
 * ImapMessageParts collects the HTML body, the plain body and the part list. Subject, date,
 * sender, To and flags are copied from the given MailMessage, while CC, reply-to and reply-all
 * recipients are read from the server message. Attachments and inline parts with content ids
 * become Attach entries. Their part ids combine the message id and the part path, the form
 * ImapLoadAttachCommand parses.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.text.TextUtils;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.imap.IMAPStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import ru.pelraro.mailbox.cmd.imap.ImapMessageParts.ImapMessageBody;
import ru.pelraro.mailbox.cmd.imap.ImapMessageParts.ImapMessagePart;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.HtmlFormatter;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "ImapLoadMessageContentCommand")
class ImapLoadMessageContentCommand extends ImapCommand<ImapLoadMessageContentCommand.ContentParams, MailMessageContent> {
    /**
     * Matches a whole string wrapped in angle brackets: for example, "<img1@host>" gives
     * "img1@host" as group 1.
     */
    private static final Pattern ANGLE_ADDRESS_PATTERN = Pattern.compile("<(.*)>");

    @Override
    protected MailMessageContent runWithStore(IMAPStore store) throws MessagingException, IOException, CancelledException {
        return loadContent(store);
    }

    public ImapLoadMessageContentCommand(IMAPStore store, ContentParams params) {
        super(params, store);
    }

    protected MailMessageContent loadContent(final IMAPStore store) throws MessagingException, IOException {
        final ImapValuesConverter converter = getValuesConverter();
        // As in the attachment loader, the parsed key's login names the folder and its message id
        // is the UID.
        final FolderAccountKey key = converter.parseMessageId(((ContentParams) getParams()).getMessage().getId());
        final IMAPFolder folder = (IMAPFolder) store.getFolder(key.getLogin());
        MailMessageContent content;
        try {
            folder.open(IMAPFolder.READ_ONLY);
            MailMessage sourceMessage = ((ContentParams) getParams()).getMessage();
            IMAPMessage message = (IMAPMessage) folder.getMessageByUID(key.getMessageId());
            content = new MailMessageContent();
            ImapMessageParts parts = new ImapMessageParts(message);
            ImapMessageBody body = parts.collectContent();
            content.setBodyHTML(body.getBody());
            content.setBodyPlain(body.getText());
            // The formatted body is derived from the HTML body set just above, so that line must
            // come first.
            content.setFormattedBody(new HtmlFormatter().format(content.getBodyHTML()).getFormattedHtml());
            content.setMailMessageId(sourceMessage.getMailMessageId());
            content.setAccount(sourceMessage.getAccountName());
            content.setFullDate(sourceMessage.getDate().getTime());
            content.setIsRead(!sourceMessage.isUnread());
            content.setIsFlagged(sourceMessage.isFlagged());
            content.setIsReplied(sourceMessage.isReplied());
            content.setIsForwarded(sourceMessage.isForwarded());
            content.setSubject(sourceMessage.getSubject());
            // From and FromFull both take the source message's sender string.
            content.setFrom(sourceMessage.getFrom());
            content.setFromFull(sourceMessage.getFrom());
            content.setTo(sourceMessage.getTo());
            content.setCc(converter.joinAddresses(message.getRecipients(Message.RecipientType.CC)));
            // Reply-to is built from the message's From header.
            content.setReplyTo(converter.joinAddresses(message.getFrom()));
            content.setReplyAllTo(converter.joinAddresses(getRecipientAddresses(message, Message.RecipientType.TO)));
            content.setReplyAllCC(converter.joinAddresses(getRecipientAddresses(message, Message.RecipientType.CC)));
            // Only regular attachments are filled in; the cloud and link lists start empty.
            content.setAttachmentsCloud(new ArrayList<>());
            content.setAttachLinks(new ArrayList<>());
            content.setAttachments(collectAttachments(parts, content));
        } finally {
            closeFolder(folder);
        }
        return content;
    }

    /**
     * Puts the sender first, then the recipients of the given type, minus the account's own
     * address. The comparison is exact and case-sensitive, and From addresses are not filtered.
     * For example, From a@x and To me@y, b@z with account me@y give [a@x, b@z].
     */
    private Address[] getRecipientAddresses(IMAPMessage message, Message.RecipientType recipientType) throws MessagingException {
        List<Address> foundAddresses = new ArrayList<>();
        Collections.addAll(foundAddresses, message.getFrom());
        Address[] recipients = message.getRecipients(recipientType);
        if (recipients != null) {
            for (Address address : recipients) {
                if (!((InternetAddress) address).getAddress().equals(((ContentParams) getParams()).message.getAccountName())) {
                    foundAddresses.add(address);
                }
            }
        }
        return foundAddresses.toArray(new Address[foundAddresses.size()]);
    }

    /**
     * A part with a file name that is not inline becomes an ATTACHMENT. Otherwise it becomes
     * INLINE only if it has a content id and is either marked inline or is an image under a
     * multipart/related ancestor. All other parts, such as the body text, are skipped.
     */
    private List<Attach> collectAttachments(ImapMessageParts parts, MailMessageContent content) throws MessagingException {
        List<Attach> attachments = new ArrayList<>();
        for (ImapMessagePart part : parts.getParts()) {
            if (!part.isInline() && part.hasFileName()) {
                Attach attach = buildAttach(part, content);
                attach.setDisposition(Attach.Disposition.ATTACHMENT);
                attachments.add(attach);
            } else {
                // && binds tighter than ||: an inline part qualifies by itself, while an image
                // qualifies only under multipart/related.
                boolean isInline = part.isInline()
                        || part.isMimeType(MimeType.IMAGE)
                        && part.hasAncestorOfType(MimeType.MULTIPART_RELATED);
                if (isInline && part.hasContentId()) {
                    Attach attach = buildAttach(part, content);
                    attach.setDisposition(Attach.Disposition.INLINE);
                    attach.setCid(extractContentId(part));
                    attachments.add(attach);
                }
            }
        }
        return attachments;
    }

    /**
     * A null or empty id is returned as is, and so is an id without surrounding angle brackets.
     */
    private String extractContentId(ImapMessagePart part) throws MessagingException {
        String cid = part.getContentId();
        if (!TextUtils.isEmpty(cid)) {
            Matcher matcher = ANGLE_ADDRESS_PATTERN.matcher(cid);
            if (matcher.matches()) {
                cid = matcher.group(1);
            }
        }
        return cid;
    }

    private Attach buildAttach(ImapMessagePart part, MailMessageContent content) throws MessagingException {
        Attach result = new Attach();
        result.setMessageContent(content);
        result.setAttachName(part.getFileName());
        result.setAccountName(content.getAccount());
        result.setAttachBodyLength(part.getSize());
        result.setAttachContentType(part.getContentType());
        // The content id used here is raw, so it keeps any angle brackets.
        if (result.getFullName() == null) {
            // fall back to the content id as the attachment name
            result.setAttachName(part.getContentId());
        }
        // The part id ties the message id to the part path, which is enough to reopen the folder
        // and walk to this part later.
        result.setPartId(getValuesConverter().formatPartId(((ContentParams) getParams()).getMessage().getId(), part.getPath()));
        return result;
    }

    public static class ContentParams {
        private final MailMessage message;

        public ContentParams(MailMessage message) {
            this.message = message;
        }

        public MailMessage getMessage() {
            return message;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final ContentParams that = (ContentParams) o;

            // Null-safe equality on the message, consistent with hashCode returning 0 for a null
            // message.
            return !(message != null ? !message.equals(that.message) : that.message != null);

        }

        @Override
        public int hashCode() {
            return message != null ? message.hashCode() : 0;
        }
    }
}
