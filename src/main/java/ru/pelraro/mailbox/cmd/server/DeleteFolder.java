package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.AppsFlyerParams;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Deletes a folder. A refusal that says the folder does not exist
 * ({"folder": {"error": "not_exists"}}) gives ERROR_FOLDER_NOT_EXIST.
 */
@ApiPath({"api", "v1", "folders", "remove"})
@CommandProtocol(name = "TORNADO_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "DeleteFolder")
public class DeleteFolder extends PostEncodedCommand<DeleteFolder.Params, AppsFlyerParams> {

    public DeleteFolder(Context context, Params params) {
        super(context, params);
    }

    static boolean isFolderMissing(JSONObject errors) {
        JSONObject folder = errors == null ? null : errors.optJSONObject("folder");
        return folder != null && "not_exists".equals(folder.optString("error"));
    }

    @Override
    protected ResponseDelegate getCustomDelegate() {
        return new TornadoDelegate() {
            @Override
            protected CommandStatus<?> onBadRequest(JSONObject errors) {
                return isFolderMissing(errors)
                        ? new MailCommandStatus.ERROR_FOLDER_NOT_EXIST(getParams().mFolderId)
                        : super.onBadRequest(errors);
            }
        };
    }

    @Override
    protected AppsFlyerParams onPostExecuteRequest(Response response) {
        return new AppsFlyerParams();
    }

    public static class Params extends ServerCommandEmailParams {
        @Param(httpMethod = HttpMethod.POST, headerName = "id")
        final long mFolderId;

        public Params(MailboxContext context, long folderId) {
            super(context);
            mFolderId = folderId;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && mFolderId == ((Params) o).mFolderId;
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + (int) (mFolderId ^ (mFolderId >>> 32));
        }
    }
}
