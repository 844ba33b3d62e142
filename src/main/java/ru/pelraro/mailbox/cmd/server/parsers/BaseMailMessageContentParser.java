/*
 * Shared base for parsers that produce MailMessageContent. Its helpers copy an attach-link group
 * id and due date onto the content and trim tabs and newlines from text.
 */
package ru.pelraro.mailbox.cmd.server.parsers;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.I, logTag = "BaseMailMessageContentParser")
public abstract class BaseMailMessageContentParser extends JsonParser<MailMessageContent> {

    protected void applyAttachLinks(MailMessageContent content) {
        Collection<AttachLink> links = content.getAttachLinksList();
        if (!links.isEmpty()) {
            // Only the first link in iteration order supplies the group id and due date. An empty
            // collection leaves both untouched.
            AttachLink link = links.iterator().next();
            content.setAttachLinkGroupId(extractGroupId(link.getDownloadLink()));
            content.setAttachLinkDueDate(link.getDueDate());
        }
    }

    private String extractGroupId(String downloadLink) {
        String downloadIdRegex = "/([a-zA-Z0-9]+)/";
        Matcher matcher = Pattern.compile(downloadIdRegex).matcher(downloadLink);
        String groupId = null;
        if(matcher.find()) {
            // group(0) includes both slashes, so they are cut off: "/abc123/file.zip" gives
            // "abc123". With no match, the id stays null.
            String idGroupWithSlashes = matcher.group(0);
            groupId = idGroupWithSlashes.substring(1, idGroupWithSlashes.length() - 1);
        }
        return groupId;
    }


    protected String trimTabsAndNewlines(String str) {
        // Only '\n' and '\t' are trimmed, not spaces or '\r', so "\n\tHi there\t\n" becomes "Hi
        // there". A null input throws inside the try, the exception is swallowed, and null is
        // returned.
        try {
            //Trim left
            int count = 0;
            while(count < str.length() && (str.charAt(count) == '\n' || str.charAt(count) == '\t')) {
                count++;
            }

            String trimmed = str.substring(count);

            //Trim Right
            if(!trimmed.equals("")) {
                count = trimmed.length() - 1;
                while(count >= 0 && (trimmed.charAt(count) == '\n' || trimmed.charAt(count) == '\t')) {
                    count--;
                }

                str = trimmed.substring(0, count + 1);
            }
        } catch (Throwable ignored) {
        }

        return str;
    }

}
