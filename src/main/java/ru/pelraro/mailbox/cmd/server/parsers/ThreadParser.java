/*
 * Builds a MailThread from a JSON object. The priority goes through the injected priority parser,
 * and the account name comes from the current profile in the MailboxContext, not from the JSON.
 */
package ru.pelraro.mailbox.cmd.server.parsers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailPriority;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.FileSizeFormatter;

public class ThreadParser extends JsonParser {

    private MailPriority.MailPriorityParser priorityParser;
    private MailboxContext mailboxContext;

    @Override
    public Object parse(JSONObject data) throws JSONException {
        return parseThread(data);
    }

    public ThreadParser(MailboxContext mailboxContext, MailPriority.MailPriorityParser priorityParser) {
        this.mailboxContext = mailboxContext;
        this.priorityParser = priorityParser;
    }

    public MailThread parseThread(JSONObject jsonObject) throws JSONException {
        MailThread mailThread = new MailThread();
        mailThread.setId(FileSizeFormatter.getOptString(jsonObject, "id", null));
        // A missing priority reaches the priority parser as -1, and a missing length stores -1 as
        // the message count.
        mailThread.setPriority(priorityParser.parsePriority(FileSizeFormatter.getOptInt(jsonObject, "priority", -1)));
        // The context must have a profile at parse time, because getLogin is called on it
        // directly.
        mailThread.setAccountName(mailboxContext.getProfile().getLogin());
        mailThread.setMessagesCount(FileSizeFormatter.getOptInt(jsonObject, "length", -1));
        JSONArray representations = FileSizeFormatter.getOptJsonArray(jsonObject, "representations");
        // Representations are parsed only when the array is present, through a FilterItem bound to
        // this thread.
        if (representations != null) {
            FilterItem filterItem = new FilterItem(mailThread);
            mailThread.setMailThreadRepresentations(filterItem.parseRepresentations(representations));
        }
        return mailThread;
    }

}
