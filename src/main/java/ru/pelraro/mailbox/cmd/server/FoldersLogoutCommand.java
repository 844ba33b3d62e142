/*
 * Asks the server to log out of all folders by sending ajax=1 and logout_all_folders=1 to the same
 * cgi-bin/folderlogin endpoint that folder login uses. This request has no per-folder data, so
 * Params carries only the mailbox context. On completion, the response body is never read, and the
 * result is a new, empty AppsFlyerParams.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.AppsFlyerParams;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@UrlPath(segments = {"cgi-bin", "folderlogin"})
@CommandProtocol(type = "LEGACY_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "FolderLogoutCommand")
public class FoldersLogoutCommand extends AbstractGzipCommand {

    public static class Params extends CommandParams {
        @Param(method = HttpMethod.GET, name = "ajax")
        private static final String AJAX = String.valueOf(1);
        @Param(method = HttpMethod.GET, name = "logout_all_folders")
        private static final String LOGOUT_ALL = String.valueOf(1);

        public Params(MailboxContext mailboxContext) {
            super(mailboxContext);
        }
    }

    @Override
    protected Object onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        return buildLogoutResult(response);
    }

    public FoldersLogoutCommand(Context context, Params params) {
        super(context, params);
    }

    // The response is ignored, and any body reaching this method yields the same empty result.
    protected AppsFlyerParams buildLogoutResult(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        return new AppsFlyerParams();
    }
}
