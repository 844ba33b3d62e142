/*
 * Builds a MailMessage from a keyed JSON object: id and folder are required, subject, date,
 * snippet and priority are optional, and flags and correspondents are filled only when their
 * blocks exist. Metadata is attached first from a read that never throws, after which the required
 * reads may still fail with JSONException. Addresses go through AddressFormatter and the subject
 * through the inherited truncate.
 */
package ru.pelraro.mailbox.cmd.server.parsers;

import java.util.Date;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailPriority;
import ru.pelraro.util.FileSizeFormatter;

public class JsonMessageParser extends TextLimitedParser<JSONObject> {
    /**
     * Matches digits, a colon, lowercase hex, a colon and digits, such as "12:ab3:4"; a match
     * stores a null thread id, any other value is stored unchanged.
     */
    private static final Pattern THREAD_ID_PATTERN =
            Pattern.compile("\\d+:([\\da-f]+):\\d+");
    private String accountName;

    public JsonMessageParser(String accountName, int maxSubjectLength) {
        super(maxSubjectLength);
        this.accountName = accountName;
    }

    public MailMessage parseMessage(JSONObject json) throws JSONException {
        MailMessage message = new MailMessage();
        attachMetaData(json, message);
        String messageId = json.getString("id");
        message.setId(messageId);
        long folderId = json.getLong("folder");
        message.setFolderId(folderId);
        String msgSubject = FileSizeFormatter.optString(json, "subject", null);
        message.setSubject(truncate(msgSubject));
        long dateInSeconds = FileSizeFormatter.optLong(json, "date", -1L);
        // A missing date uses -1 seconds, giving a Date of -1000 ms.
        Date date = new Date(dateInSeconds * 1000);
        message.setDate(date);
        message.setSnippet(AddressFormatter.stripHtml(FileSizeFormatter.optString(json, "snippet", "")));
        MailPriority.MailsListPriorityParser priorityParser = new MailPriority.MailsListPriorityParser();
        int priority = FileSizeFormatter.optInt(json, "priority", 0);
        MailPriority parsedPriority = priorityParser.parsePriority(priority);
        message.setPriority(parsedPriority);
        message.setAccountName(accountName);
        // When thread_id is absent the thread id is not set at all.
        if (json.has("thread_id")) {
            // thread ids of the "number:hex:number" form are ignored
            String threadId = json.getString("thread_id");
            if (threadId == null || !THREAD_ID_PATTERN.matcher(threadId).matches()) {
                message.setMailThreadId(threadId);
            } else {
                message.setMailThreadId(null);
            }
        }
        parseFlags(json, message);
        parseCorrespondents(json, message);
        return message;
    }

    private void parseFlags(JSONObject json, MailMessage message) throws JSONException {
        // When "flags" exists it must be an object holding all five booleans, otherwise a
        // ClassCastException or JSONException is thrown.
        if (json.has("flags")) {
            JSONObject flags = (JSONObject) json.get("flags");
            message.setUnread(flags.getBoolean("unread"));
            message.setFlagged(flags.getBoolean("flagged"));
            message.setReplied(flags.getBoolean("reply"));
            message.setForwarded(flags.getBoolean("forward"));
            message.setHasAttaches(flags.getBoolean("attach"));
        }
    }

    private void parseCorrespondents(JSONObject json, MailMessage message) throws JSONException {
        // When correspondents exist, both the from and to arrays are required.
        if (json.has("correspondents")) {
            JSONObject correspondents = json.getJSONObject("correspondents");
            message.setFrom(AddressFormatter.formatAddresses(correspondents.getJSONArray("from")));
            message.setTo(AddressFormatter.formatAddresses(correspondents.getJSONArray("to")));
        }
    }

    /**
     * Returns the id, or the exception text when it cannot be read, so building metadata never
     * fails.
     */
    private static String readId(JSONObject json) {
        String id;
        try {
            id = json.getString("id");
        } catch (JSONException e) {
            id = e.getMessage();
        }
        return id;
    }

    private static void attachMetaData(JSONObject json, MailMessage message) {
        message.setMetaData("{from JsonMessageParser},server_id = " + readId(json));
    }
}
