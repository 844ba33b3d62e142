/*
 * Logs in to a single mail folder by sending its id and URL-encoded password as GET parameters to
 * cgi-bin/folderlogin, together with three fixed flags each set to "1". Params holds the
 * FolderLogin, and the command reads it back through getParams at every later step. On success,
 * createResult stores the folder id and the raw, unencoded password in the mailbox context and
 * wraps the same FolderLogin in a FolderLoginResult. On error, the custom delegate writes a
 * localized password-error message into the FolderLogin's extra field and returns an ERROR status.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import gmail.google.mail.app.R;
import ru.pelraro.mailbox.FolderLogin;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@UrlPath(segments = {"cgi-bin", "folderlogin"})
@CommandProtocol(type = "LEGACY_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "FolderLoginCommand")
public class FolderLoginCommand extends AbstractGzipCommand {

    public static class Params extends CommandParams {
        @Param(method = HttpMethod.GET, name = "ajax_call")
        private static final String AJAX_CALL = String.valueOf(1);
        @Param(method = HttpMethod.GET, name = "noredir")
        private static final String NO_REDIR = String.valueOf(1);
        @Param(method = HttpMethod.GET, name = "ajax")
        private static final String AJAX = String.valueOf(1);
        /**
         * This field is not what gets sent: the annotation names getPassword as the getter, so the
         * request value is built from folderLogin each time.
         */
        @Param(method = HttpMethod.GET, name = "password", useGetter = true, getterName = "getPassword")
        private String password;
        @Param(method = HttpMethod.GET, name = "folder", useGetter = true, getterName = "getFolder")
        private final FolderLogin folderLogin;

        /**
         * The folder id is turned into its decimal text form, so an id of 950 is sent as
         * folder=950.
         */
        public String getFolder() {
            return String.valueOf(this.folderLogin.getFolderId());
        }

        /**
         * Encodes the password as form-style UTF-8, so "a b&c" becomes "a+b%26c". If the encoding
         * fails, the stack trace is printed and null is returned.
         */
        public String getPassword() {
            String encode;
            try {
                encode = URLEncoder.encode(this.folderLogin.getPassword(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                encode = null;
            }
            return encode;
        }

        public Params(MailboxContext mailboxContext, FolderLogin folderLogin) {
            super(mailboxContext);
            this.folderLogin = folderLogin;
        }

        public FolderLogin getFolderLogin() {
            return this.folderLogin;
        }

        /**
         * Two Params are equal only if they are of exactly the same class, the superclass says
         * equal, and their FolderLogin objects are equal or both null. The password field plays no
         * part in this.
         */
        @Override
        public boolean equals(Object o) {
            boolean z = false;
            if (this == o) {
                z = true;
            } else if (o != null && getClass() == o.getClass()) {
                if (!super.equals(o)) {
                    return false;
                }
                Params params = (Params) o;
                return this.folderLogin != null ? this.folderLogin.equals(params.folderLogin) : params.folderLogin == null;
            }
            return z;
        }

        @Override
        public int hashCode() {
            int i = 0;
            // The result is super.hashCode() * 31 plus the FolderLogin hash, or plus 0 when it is
            // null. For example, a super hash of 2 and a FolderLogin hash of 5 give 67.
            int hashCode = super.hashCode() * 31;
            if (this.folderLogin != null) {
                i = this.folderLogin.hashCode();
            }
            return i + hashCode;
        }
    }

    public static class FolderLoginResult {
        private final FolderLogin folderLogin;

        public FolderLoginResult(FolderLogin folderLogin) {
            this.folderLogin = folderLogin;
        }
    }

    @Override
    protected NetworkCommand.ResponseDelegate getCustomDelegate() {
        return createDelegate();
    }

    @Override
    protected Object onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        return createResult(response);
    }

    public FolderLoginCommand(Context context, Params params) {
        super(context, params);
    }

    // Only the request carries the encoded password. The context receives the plain password from
    // the FolderLogin.
    protected FolderLoginResult createResult(NetworkCommand.Response response) {
        getMailboxContext().addFolderLogin(((Params) getParams()).getFolderLogin().getFolderId(), ((Params) getParams()).getFolderLogin().getPassword());
        return new FolderLoginResult(((Params) getParams()).getFolderLogin());
    }

    protected CommandStatusHelper<Params, FolderLoginResult>.Delegate createDelegate() {
        return new DefaultDelegate() {
            @Override
            protected CommandStatus<?> onError(NetworkCommand.Response response) {
                ((Params) FolderLoginCommand.this.getParams()).getFolderLogin().setExtra(FolderLoginCommand.this.getContext().getString(R.string.mailbox_folder_password_error));
                return new CommandStatus.ERROR<>();
            }
        };
    }
}
