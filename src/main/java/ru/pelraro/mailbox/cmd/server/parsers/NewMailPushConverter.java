/*
 * Turns a new-mail push payload into a MailMessage that is marked unread with normal priority,
 * passing subject and snippet through the inherited truncate so both respect half the configured
 * text limit.
 */
package ru.pelraro.mailbox.cmd.server.parsers;

import android.content.Context;

import java.util.Date;

import ru.pelraro.AppSettings;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailPriority;
import ru.pelraro.util.push.NewMailPush;

public class NewMailPushConverter extends TextLimitedParser<NewMailPush> {

    public NewMailPushConverter(Context context) {
        super(AppSettings.getTextLengthLimit());
    }

    public MailMessage convert(NewMailPush item) {
        MailMessage message = new MailMessage();

        message.setId(item.getMessageId());
        // Runs after setId because the metadata string embeds the id that was just set.
        addSourceMetaData(message);

        message.setFolderId(item.getFolderId());

        message.setAccountName(item.getProfileId());
        // The timestamp goes straight into Date, so it is read as milliseconds since the epoch.
        message.setDate(new Date(item.getTimestamp()));
        message.setFrom(item.getSender());
        // No recipient is taken from the push; To is set to an empty string.
        message.setTo("");

        String subject = item.getSubject();
        message.setSubject(truncate(subject));

        String snippet = item.getSnippet();
        message.setSnippet(truncate(snippet));

        message.setPriority(MailPriority.NORMAL);
        message.setHasAttaches(item.hasAttachments());
        message.setUnread(true);
        message.setMailThreadId(item.getThreadId());

        return message;
    }

    private static void addSourceMetaData(MailMessage message) {
        message.setMetaData("{from PushMessageParser},server_id = " + message.getId());
    }
}
