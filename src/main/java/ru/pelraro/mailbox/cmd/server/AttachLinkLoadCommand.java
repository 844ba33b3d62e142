package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.mailbox.cmd.server.parsers.AttachLinkParser;
import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads the current links of a group of attachments sent as links: the payload's "attach" array
 * holds them as AttachLinkParser reads them.
 */
@ApiPath({"cgi-bin", "attachlinks"})
@CommandProtocol(name = "LEGACY_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "AttachLinkLoadCommand")
public class AttachLinkLoadCommand extends AbstractGzipCommand<AttachLinkLoadCommand.Params, List<AttachLink>> {

    public AttachLinkLoadCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<AttachLink> onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            JSONArray links = new JSONArray(response.getText()).getJSONObject(2).getJSONArray("attach");
            return new AttachLinkParser(null).parseArray(links);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    /**
     * The id of the group of links.
     */
    public static class Params extends CommandParams {
        @Param(httpMethod = HttpMethod.GET, headerName = "id")
        private final String mGroupId;

        public Params(MailboxContext context, String groupId) {
            super(context);
            mGroupId = groupId;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && (mGroupId != null ? mGroupId.equals(((Params) o).mGroupId) : ((Params) o).mGroupId == null);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + (mGroupId != null ? mGroupId.hashCode() : 0);
        }
    }
}
