/*
 * Builds a MailMessage from a positional JSON array where each field sits at a fixed index: 0 id,
 * 1 unread, 2 priority, 3 replied, 4 forwarded, 6 attachments, 7 sender, 9 subject, 10 date, 15
 * flag, 16 folder, 21 recipients and 28 snippet. Each read passes a default value to
 * FileSizeFormatter. Subjects are URL-decoded and shortened by the inherited truncate, using the
 * limit given to the constructor.
 */
package ru.pelraro.mailbox.cmd.server.parsers;

import android.text.Html;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailPriority;
import ru.pelraro.util.UrlDecodeUtils;
import ru.pelraro.util.FileSizeFormatter;

public class JsonArrayMessageParser extends TextLimitedParser<JSONArray> {
    private String accountName;

    public JsonArrayMessageParser(String accountName, int maxSubjectLength) {
        super(maxSubjectLength);
        this.accountName = accountName;
    }

    public MailMessage parseMessage(JSONArray json) throws JSONException {
        MailMessage message = new MailMessage();
        String messageId = FileSizeFormatter.optString(json, 0, null);
        message.setId(messageId);
        // Metadata is attached right after the id is set so the server id appears in it.
        attachMetaData(json, message);
        int isUnreadInt = FileSizeFormatter.optInt(json, 1, 0);
        // Unread and attachment flags need exactly 1, while replied and forwarded accept any
        // non-zero value.
        message.setUnread(isUnreadInt == 1);
        MailPriority.MailsListPriorityParser priorityParser = new MailPriority.MailsListPriorityParser();
        int priority = FileSizeFormatter.optInt(json, 2, 0);
        MailPriority parsedPriority = priorityParser.parsePriority(priority);
        message.setPriority(parsedPriority);
        int isRepliedInt = FileSizeFormatter.optInt(json, 3, 0);
        message.setReplied(isRepliedInt != 0);
        int isForwardedInt = FileSizeFormatter.optInt(json, 4, 0);
        message.setForwarded(isForwardedInt != 0);

        int hasAttachesInt = FileSizeFormatter.optInt(json, 6, 0);
        message.setHasAttaches(hasAttachesInt == 1);

        String from = FileSizeFormatter.optString(json, 7, null);
        if (from != null) {
            message.setFrom(UrlDecodeUtils.decode(from));
        }
        String to = FileSizeFormatter.optString(json, 21, "");
        if (to != null) {
            message.setTo(UrlDecodeUtils.decode(to));
        }
        String subj = parseSubject(json);
        message.setSubject(subj);
        boolean hasFlagInt = FileSizeFormatter.optInt(json, 15, 0) == 1;
        message.setFlagged(hasFlagInt);
        int folderId = FileSizeFormatter.optInt(json, 16, 0);
        message.setFolderId(folderId);
        Date date = parseDate(json);
        message.setDate(date);
        message.setSnippet(parseSnippet(json));
        message.setAccountName(accountName);
        return message;
    }

    private String parseSubject(JSONArray json) throws JSONException {
        String subject = FileSizeFormatter.optString(json, 9, null);
        // A missing subject becomes "". '+' is escaped as %2B first so URL decoding turns it back
        // into '+' instead of a space, e.g. "a+b" stays "a+b".
        return subject != null ? truncate(UrlDecodeUtils.decode(subject.replace("+", "%2B"))) : "";
    }

    private String parseSnippet(JSONArray json) throws JSONException {
        String snippet;
        // Index 28 is read only when the array has at least 29 elements; the HTML is converted to
        // plain text, e.g. "a &amp; b" becomes "a & b".
        if (28 < json.length()) {
            snippet = FileSizeFormatter.optString(json, 28, "");
        } else {
            snippet = "";
        }

        return String.valueOf(Html.fromHtml(snippet));
    }

    private Date parseDate(JSONArray json) {
        // The value is in seconds and defaults to the current time; e.g. 90 becomes 90,000 ms.
        long dateInSeconds = FileSizeFormatter.optLong(json, 10, System.currentTimeMillis() / 1000);
        return new Date(dateInSeconds * 1000);
    }

    /**
     * Returns the JSONException message from reading index 0 as a string, or null when that read
     * works; it only feeds the metadata text.
     */
    private static String findParseError(JSONArray json, int index) {
        String error = null;
        try {
            json.getString(index);
        } catch (JSONException e) {
            error = e.getMessage();
        }

        return error;
    }

    private static void attachMetaData(JSONArray json, MailMessage message) {
        message.setMetaData("{from JsonArrayMessageParser},server_id = " + message.getId()
                + "; db_id = " + message.getGeneratedId() + ";  parseError  = " + findParseError(json, 0));
    }
}
