package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Saves attachments of a message to the user's cloud, into a folder of the given name: the POST
 * fields are the message id, the attachments' part ids ("ids") and the "folder". The body names
 * the folder they went to ("folder") and the part ids saved ("saved"). A full cloud
 * ({"status": 400, "error": "cloud_is_full"}) gives ERROR_CLOUD_IS_FULL.
 */
@ApiPath({"api", "v1", "cloud", "save"})
@CommandProtocol(name = "TORNADO_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "SaveAttachesToCloud")
public class SaveAttachmentsToCloudCommand extends PostEncodedCommand<SaveAttachmentsToCloudCommand.Params, SaveAttachmentsToCloudCommand.SaveResult> {

    public SaveAttachmentsToCloudCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected ResponseDelegate getCustomDelegate() {
        return new TornadoDelegate() {
            @Override
            protected CommandStatus<?> onBadRequest(JSONObject errors) {
                return errors != null && "cloud_is_full".equals(errors.optString("error"))
                        ? new MailCommandStatus.ERROR_CLOUD_IS_FULL()
                        : super.onBadRequest(errors);
            }
        };
    }

    @Override
    protected SaveResult onPostExecuteRequest(Response response) throws PostExecuteException {
        JSONObject body = ExpandedTornadoResponseProcessor.bodyOf(response);
        List<Attach> saved = new ArrayList<Attach>();
        JSONArray savedIds = body.optJSONArray("saved");
        try {
            for (int i = 0; savedIds != null && i < savedIds.length(); i++) {
                for (Attach attach : getParams().mAttaches) {
                    if (savedIds.getString(i).equals(attach.getPartId())) {
                        saved.add(attach);
                    }
                }
            }
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
        return new SaveResult(body.optString("folder", getParams().mFolder), saved);
    }

    /**
     * The attachments (of one message) and the name of the cloud folder.
     */
    public static class Params extends ServerCommandEmailParams {
        private final List<Attach> mAttaches;
        @Param(httpMethod = HttpMethod.POST, headerName = "folder")
        private final String mFolder;
        @Param(httpMethod = HttpMethod.POST, headerName = "message", getterName = "getMessageId")
        private final String mMessageId;
        @Param(httpMethod = HttpMethod.POST, headerName = "ids", getterName = "getPartIds", type = Param.Type.COLLECTION)
        private final List<String> mPartIds;

        public Params(MailboxContext context, Collection<Attach> attaches, String folder) {
            super(context);
            mAttaches = new ArrayList<Attach>(attaches);
            mFolder = folder;
            mMessageId = null;
            mPartIds = null;
        }

        public String getMessageId() {
            return mAttaches.isEmpty() ? null : mAttaches.get(0).getMailId();
        }

        public List<String> getPartIds() {
            List<String> ids = new ArrayList<String>();
            for (Attach attach : mAttaches) {
                ids.add(attach.getPartId());
            }
            return ids;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && getPartIds().equals(((Params) o).getPartIds())
                    && (mFolder != null ? mFolder.equals(((Params) o).mFolder) : ((Params) o).mFolder == null);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + getPartIds().hashCode();
        }
    }

    /**
     * The folder the attachments went to and those saved.
     */
    public static class SaveResult {
        private final String mFolderName;
        private final List<Attach> mSavedAttaches;

        public SaveResult(String folderName, List<Attach> savedAttaches) {
            mFolderName = folderName;
            mSavedAttaches = Collections.unmodifiableList(savedAttaches);
        }

        public String getFolderName() {
            return mFolderName;
        }

        public List<Attach> getSavedAttaches() {
            return mSavedAttaches;
        }
    }
}
