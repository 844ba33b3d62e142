package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.AppsFlyerParams;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Renames a folder. A refusal that says the folder does not exist gives ERROR_FOLDER_NOT_EXIST.
 */
@ApiPath({"api", "v1", "folders", "edit"})
@CommandProtocol(name = "TORNADO_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "UpdateFolder")
public class UpdateFolder extends PostEncodedCommand<UpdateFolder.Params, AppsFlyerParams> {

    public UpdateFolder(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected ResponseDelegate getCustomDelegate() {
        return new TornadoDelegate() {
            @Override
            protected CommandStatus<?> onBadRequest(JSONObject errors) {
                return DeleteFolder.isFolderMissing(errors)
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
        @Param(httpMethod = HttpMethod.POST, headerName = "name")
        private final String mName;

        public Params(MailboxContext context, long folderId, String name) {
            super(context);
            mFolderId = folderId;
            mName = name;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && mFolderId == ((Params) o).mFolderId
                    && (mName != null ? mName.equals(((Params) o).mName) : ((Params) o).mName == null);
        }

        @Override
        public int hashCode() {
            int result = 31 * super.hashCode() + (int) (mFolderId ^ (mFolderId >>> 32));
            return 31 * result + (mName != null ? mName.hashCode() : 0);
        }
    }
}
