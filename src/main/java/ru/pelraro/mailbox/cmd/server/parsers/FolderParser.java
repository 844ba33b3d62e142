/*
 * Maps one folder JSON object to a MailBoxFolder, stamping it with the login of the profile in the
 * MailboxContext passed to the constructor.
 */
package ru.pelraro.mailbox.cmd.server.parsers;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.FileSizeFormatter;

public class FolderParser extends JsonParser {
    private MailboxContext context;

    public FolderParser(MailboxContext context) {
        this.context = context;
    }

    @Override
    public Object parseJson(JSONObject json) throws JSONException {
        return parseFolder(json);
    }

    /**
     * id, unread and total counts, parent and child are required and throw JSONException when
     * absent; thread counts are set only when present.
     */
    public MailBoxFolder parseFolder(JSONObject json) throws JSONException {
        MailBoxFolder folder = new MailBoxFolder();
        folder.setId(json.getLong("id"));
        folder.setName(FileSizeFormatter.optText(json, "name", null));
        folder.setAccountName(context.getProfile().getLogin());
        folder.setUnreadCount(json.getInt("messages_unread"));
        folder.setMessagesCount(json.getInt("messages_total"));
        if (json.has("threads_unread")) {
            folder.setUnreadThreadsCount(json.getInt("threads_unread"));
        }
        if (json.has("threads_total")) {
            folder.setThreadsCount(json.getInt("threads_total"));
        }
        folder.setParentId(json.getLong("parent"));
        folder.setSubFolder(json.getBoolean("child"));
        // The security boolean becomes access type 1 when true and 0 otherwise.
        folder.setAccessType(json.getBoolean("security") ? 1 : 0);
        return folder;
    }
}
