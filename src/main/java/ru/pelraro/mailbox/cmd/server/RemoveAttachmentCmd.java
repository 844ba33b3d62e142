package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.AppsFlyerParams;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Removes an uploaded attachment from the server (one that a message being written no longer
 * uses), on the same endpoint UploadAttachmentCmd uploads to.
 */
@ApiPath({"cgi-bin", "sentmsg"})
@CommandProtocol(name = "LEGACY_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "RemoveAttachmentCmd")
public class RemoveAttachmentCmd extends PostEncodedCommand<RemoveAttachmentCmd.Params, AppsFlyerParams> {

    public RemoveAttachmentCmd(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected AppsFlyerParams onPostExecuteRequest(Response response) {
        return new AppsFlyerParams();
    }

    /**
     * The account and the id of the uploaded attachment.
     */
    public static class Params extends CommandParams {
        @Param(httpMethod = HttpMethod.GET, headerName = "ajax_call")
        private static final String AJAX_CALL = "1";
        @Param(httpMethod = HttpMethod.GET, headerName = "func_name")
        private static final String FUNC_NAME = "remove_attach";
        @Param(httpMethod = HttpMethod.POST, headerName = "email")
        private final String mAccountEmail;
        @Param(httpMethod = HttpMethod.POST, headerName = "id")
        private final String mAttachId;

        public Params(MailboxContext context, String accountEmail, String attachId) {
            super(context);
            mAccountEmail = accountEmail;
            mAttachId = attachId;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && (mAttachId != null ? mAttachId.equals(((Params) o).mAttachId) : ((Params) o).mAttachId == null);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + (mAttachId != null ? mAttachId.hashCode() : 0);
        }
    }
}
