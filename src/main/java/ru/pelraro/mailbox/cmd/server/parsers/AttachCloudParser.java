/*
 * Builds an AttachCloud from one attachment JSON object, copying its name, content type, size and
 * download link. Every result is attached to the message content supplied at construction.
 */
package ru.pelraro.mailbox.cmd.server.parsers;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.AttachCloud;
import ru.pelraro.mailbox.content.MailMessageContent;

public class AttachCloudParser extends JsonParser {


    private final MailMessageContent messageContent;

    @Override
    public Object parse(JSONObject root) throws JSONException {
        return parseCloud(root);
    }

    public AttachCloudParser(MailMessageContent messageContent) {
        this.messageContent = messageContent;
    }

    public AttachCloud parseCloud(JSONObject root) throws JSONException {
        AttachCloud cloud = new AttachCloud();

        cloud.setName(ru.pelraro.util.JsonUtils.getString(root, "name", null));
        cloud.setContentType(ru.pelraro.util.JsonUtils.getString(root, "content_type", null));
        cloud.setSize(ru.pelraro.util.JsonUtils.getLong(root, "size", 0L));
        String downloadLink = ru.pelraro.util.JsonUtils.getString(root.getJSONObject("href"), "download", null);
        // A leading "/public/" is cut off, so "/public/abc/file" becomes "abc/file"; other links
        // are kept unchanged. "href" is required and getJSONObject throws without it.
        if (downloadLink.startsWith("/public/")) {
            downloadLink = downloadLink.substring("/public/".length());
        }
        cloud.setDownloadLink(downloadLink);
        cloud.setMessageContent(messageContent);
        return cloud;
    }

    @Override
    protected boolean accepts(JSONObject root) {
        return ru.pelraro.util.JsonUtils.getString(root, "type", "attach").equals("cloud");
    }
}
