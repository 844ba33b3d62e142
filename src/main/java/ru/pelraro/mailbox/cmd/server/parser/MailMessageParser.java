package ru.pelraro.mailbox.cmd.server.parser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.parsers.AttachCloudParser;
import ru.pelraro.mailbox.cmd.server.parsers.AttachLinkParser;
import ru.pelraro.mailbox.cmd.server.parsers.AttachParser;
import ru.pelraro.mailbox.cmd.server.parsers.BaseMailMessageContentParser;
import ru.pelraro.mailbox.cmd.server.parsers.InlineImageParser;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailMessageContent;

/**
 * Reads a message of the legacy readmsg answer into its content. Headers: "Id", "From",
 * "FromFull", "To", "ToList", "CC", "ReplyTo", "ReplyAllTo", "ReplyAllCC", "Subject",
 * "SubjectRe", "SubjectFwd", "Date" (seconds), "Prev"/"Next" (ids of the neighbour messages),
 * "QuoteString", the flags "Unread", "Flagged", "Replied", "Forwarded", "CanUnsubscribe". Bodies:
 * "let_body" (HTML), "let_body_converted" (the HTML to show), "let_body_re_plain" (plain text).
 * Files: "Attachments" on the host "AttachHost", inline images ("map_inline_img"), links
 * ("attach") and cloud files ("cloud").
 */
public class MailMessageParser extends BaseMailMessageContentParser {

    private final String mLogin;

    public MailMessageParser(String login) {
        mLogin = login;
    }

    @Override
    public MailMessageContent parse(JSONObject json) throws JSONException {
        MailMessageContent content = new MailMessageContent();
        String id = json.getString("Id");
        content.setId(id);
        content.setMailMessageId(id);
        content.setAccount(mLogin);
        content.setFrom(json.optString("From"));
        content.setFromFull(json.optString("FromFull"));
        content.setTo(json.optString("To"));
        content.setToList(json.optString("ToList"));
        content.setCc(json.optString("CC"));
        content.setReplyTo(json.optString("ReplyTo"));
        content.setReplyAllTo(json.optString("ReplyAllTo"));
        content.setReplyAllCC(json.optString("ReplyAllCC"));
        content.setSubject(json.optString("Subject"));
        content.setSubjectRe(json.optString("SubjectRe"));
        content.setSubjectFwd(json.optString("SubjectFwd"));
        content.setFullDate(json.optLong("Date") * 1000L);
        content.setPrevMessageId(json.optString("Prev", null));
        content.setNextMessageId(json.optString("Next", null));
        content.setQuoteString(json.optString("QuoteString"));
        content.setIsRead(json.optInt("Unread") == 0);
        content.setIsFlagged(json.optInt("Flagged") == 1);
        content.setIsReplied(json.optInt("Replied") == 1);
        content.setIsForwarded(json.optInt("Forwarded") == 1);
        content.setCanUnsubscribe(json.optInt("CanUnsubscribe") == 1);
        content.setMeta(json.optString("meta", null));
        content.setBodyHTML(trimTabsAndNewlines(json.optString("let_body")));
        content.setFormattedBody(trimTabsAndNewlines(json.optString("let_body_converted")));
        content.setBodyPlain(trimTabsAndNewlines(json.optString("let_body_re_plain")));

        List<Attach> attaches = new ArrayList<Attach>();
        JSONArray attachments = json.optJSONArray("Attachments");
        if (attachments != null) {
            attaches.addAll(new AttachParser(content, mLogin, json.optString("AttachHost", null)).parseArray(attachments));
        }
        attaches.addAll(new InlineImageParser().parseInlineImages(json));
        content.setAttachments(attaches);
        JSONArray files = json.optJSONArray("attach");
        content.setAttachLinks(files == null ? new ArrayList() : new AttachLinkParser(content).parseArray(files));
        JSONArray cloud = json.optJSONArray("cloud");
        content.setAttachmentsCloud(cloud == null ? new ArrayList() : new AttachCloudParser(content).parseArray(cloud));
        applyAttachLinks(content);
        return content;
    }
}
