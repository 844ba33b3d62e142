package ru.pelraro.mailbox.cmd.server.parsers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.AppSettings;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Reads the representations of a thread, one for each folder the thread has messages in:
 * {"folder", "length" (messages), "unread", "flagged", "last_message" (the newest message of the
 * thread in that folder, a message object as JsonMessageParser reads it)}.
 */
public class FilterItem {

    private final MailThread mThread;

    public FilterItem(MailThread thread) {
        mThread = thread;
    }

    public List<MailThreadRepresentation> parseRepresentations(JSONArray array) throws JSONException {
        JsonMessageParser messageParser = new JsonMessageParser(mThread.getAccountName(), AppSettings.getTextLengthLimit());
        List<MailThreadRepresentation> representations = new ArrayList<MailThreadRepresentation>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            MailThreadRepresentation representation = new MailThreadRepresentation();
            representation.setMailThread(mThread);
            representation.setFolderId(json.getLong("folder"));
            representation.setMessagesCount(json.optInt("length", mThread.getMessagesCount()));
            representation.setUnreadCount(json.optInt("unread"));
            representation.setFlaggedCount(json.optInt("flagged"));
            representation.setFlagged(representation.getFlaggedCount() > 0);
            JSONObject lastMessage = json.optJSONObject("last_message");
            if (lastMessage != null) {
                representation.setLastMessage(messageParser.parseMessage(lastMessage));
            }
            representations.add(representation);
        }
        return representations;
    }
}
