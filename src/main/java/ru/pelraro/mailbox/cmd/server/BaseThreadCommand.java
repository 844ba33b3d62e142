package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.AppsFlyerParams;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Base of the POST requests about threads of the Tornado api (move, remove, spam, marks); the
 * answer carries nothing but its status. A thread is sent as
 * {"id": thread id, "folder": folder id, "last_message": id of its last message}.
 */
@LogConfig(logLevel = Level.D, logTag = "BaseThreadCommand")
public abstract class BaseThreadCommand<P extends CommandParams> extends PostEncodedCommand<P, AppsFlyerParams> {

    private static final Log LOG = Log.getLog(BaseThreadCommand.class);

    public BaseThreadCommand(Context context, P params) {
        super(context, params);
    }

    @Override
    protected AppsFlyerParams onPostExecuteRequest(Response response) throws PostExecuteException {
        return new AppsFlyerParams();
    }

    /**
     * The thread in its folder, up to its last message; null when the representation has no
     * thread.
     */
    public static JSONObject createThreadJson(MailThreadRepresentation representation) {
        JSONObject json = createFlagUnsetJson(representation);
        if (json != null && representation.getLastMessageId() != null) {
            try {
                json.put("last_message", representation.getLastMessageId());
            } catch (JSONException e) {
                LOG.e("thread json", e);
                return null;
            }
        }
        return json;
    }

    /**
     * The whole thread in its folder, with no bound of a last message, so that a flag is taken
     * off every message of it; null when the representation has no thread.
     */
    public static JSONObject createFlagUnsetJson(MailThreadRepresentation representation) {
        MailThread thread = representation.getMailThread();
        if (thread == null || thread.getId() == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("id", thread.getId());
            json.put("folder", representation.getFolderId());
            return json;
        } catch (JSONException e) {
            LOG.e("thread json", e);
            return null;
        }
    }
}
