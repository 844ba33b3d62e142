/*
 * Builds an AttachLink from one attachment JSON object with its name, content type, size, a
 * formatted due date and a download link. Each link is tied to the message content given at
 * construction.
 */
package ru.pelraro.mailbox.cmd.server.parsers;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.util.DateFormatter;

public class AttachLinkParser extends JsonParser {

    private MailMessageContent messageContent;

    @Override
    public Object parse(JSONObject root) throws JSONException {
        return parseLink(root);
    }

    public AttachLinkParser(MailMessageContent messageContent) {
        this.messageContent = messageContent;
    }

    public AttachLink parseLink(JSONObject root) throws JSONException {
        AttachLink link = new AttachLink();
        // File id and static file are set to null explicitly instead of being read from the JSON.
        link.setFileId(null);
        link.setStaticFile(null);
        link.setName(ru.pelraro.util.JsonUtils.getString(root, "name", null));
        link.setContentType(ru.pelraro.util.JsonUtils.getString(root, "content_type", null));
        link.setSize(ru.pelraro.util.JsonUtils.getLong(root, "size", 0L));
        link.setDueDate(parseDueDate(root));
        link.setMessageContent(messageContent);
        link.setDownloadLink(ru.pelraro.util.JsonUtils.getString(root.getJSONObject("href"), "download", null));
        return link;
    }

    private String parseDueDate(JSONObject root) {
        String dueDate = ru.pelraro.util.JsonUtils.getString(root, "duedate", null);
        // "duedate" is read as seconds and multiplied by 1000 for the millisecond formatter, so
        // 120 becomes 120000. Only the piece between the first and second commas of the formatted
        // date is kept.
        return DateFormatter.formatDate(Long.parseLong(dueDate) * 1000).split(",")[1];
    }

    @Override
    protected boolean accepts(JSONObject root) {
        return ru.pelraro.util.JsonUtils.getString(root, "type", "attach").equals("link");
    }
}
