/*
 * Loads one message by id from cgi-bin/readmsg with a fixed set of GET flags, and sends reqmode as
 * "bg" or "fg" depending on who started the request. The custom delegate looks at element 2 of the
 * top-level JSON array before normal handling. A secure-folder object there clears the stored
 * folder login and yields FOLDER_ACCESS_DENIED. A "NoMSG" marker yields NO_MSG, and on an error
 * response a "NoBody" marker yields NO_BODY. Otherwise parseMailMessage passes the first object of
 * that element-2 array to MailMessageParser, along with the profile login.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.parser.MailMessageParser;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@UrlPath(segments = {"cgi-bin", "readmsg"})
@LogConfig(logLevel = Level.I, logTag = "MailMessageRequestCommand")
public class LegacyMailMessageRequestCommand extends AbstractGzipCommand {

    public static class Params extends CommandParams {
        @Param(method = HttpMethod.GET, name = "let_body_type")
        private static final String BODY_TYPE = "let_body,let_body_converted,let_body,let_body_fw_plain,let_body_re_plain";
        @Param(method = HttpMethod.GET, name = "func_name")
        private static final String FUNC_NAME = "get_messages_by_id";
        @Param(method = HttpMethod.GET, name = "no_banner")
        private static final String NO_BANNER = "Y";
        @Param(method = HttpMethod.GET, name = "ajax_call")
        private static final String AJAX_CALL = String.valueOf(1);
        @Param(method = HttpMethod.GET, name = "multi_msg_prev")
        private static final String MULTI_MSG_PREV = String.valueOf(0);
        @Param(method = HttpMethod.GET, name = "multi_msg_past")
        private static final String MULTI_MSG_PAST = String.valueOf(0);
        @Param(method = HttpMethod.GET, name = "mobile")
        private static final String MOBILE = String.valueOf(1);
        @Param(method = HttpMethod.GET, name = "id")
        private final String mMailId;
        private final boolean mPlainText;
        @Param(method = HttpMethod.GET, name = "reqmode", useGetter = true, getterName = "getRegMode")
        private final RequestInitiator mRequestInitiator;

        public Params(MailboxContext context, String mailId, boolean isPlainText, RequestInitiator requestInitiator) {
            super(context);
            this.mMailId = mailId;
            this.mPlainText = isPlainText;
            this.mRequestInitiator = requestInitiator;
        }

        public String getMailId() {
            return this.mMailId;
        }

        public boolean getPlaintext() {
            return this.mPlainText;
        }

        public String getRegMode() {
            // Only BACKGROUND maps to "bg". Every other value, including null, maps to "fg".
            return RequestInitiator.BACKGROUND.equals(this.mRequestInitiator) ? "bg" : "fg";
        }

        @Override
        public boolean equals(Object o) {
            boolean z = false;
            if (this == o) {
                return true;
            }
            // This uses instanceof rather than an exact class check, so an instance of a Params
            // subclass can equal a Params.
            if (!(o instanceof Params)) {
                return false;
            }
            if (!super.equals(o)) {
                return false;
            }
            Params params = (Params)o;
            if (this.mPlainText != params.mPlainText) {
                return false;
            }
            if (this.mMailId != null) {
                z = this.mMailId.equals(params.mMailId);
            } else {
                z = params.mMailId == null;
            }
            return z;
        }

        @Override
        public int hashCode() {
            int i;
            int i2 = 0;
            // The result is ((super * 31) + mail id hash) * 31 + 1 when plain text, or + 0 when
            // not. With a super hash of 1, an id hash of 10 and plain text on, the result is (31 +
            // 10) * 31 + 1 = 1272.
            int hashCode = super.hashCode() * 31;
            if (this.mMailId != null) {
                i = this.mMailId.hashCode();
            } else {
                i = 0;
            }
            hashCode = (hashCode + i) * 31;
            if (this.mPlainText) {
                i2 = 1;
            }
            return hashCode + i2;
        }
    }

   @Override
    protected ResponseDelegate getCustomDelegate() {
        return createDelegate();
    }

   @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        return parseMailMessage(response);
    }

    public LegacyMailMessageRequestCommand(Context context, Params params) {
        super(context, params);
    }

    // Lets subclasses construct the command with a null context and null params.
    protected LegacyMailMessageRequestCommand() {
        super(null, null);
    }

    protected CommandStatusHelper<Params, MailMessageContent>.Delegate createDelegate() {
        return new DefaultDelegate() {
           @Override
            protected CommandStatus<?> onResponseOk(Response response) {
                try {
                    String respText = response.getText();
                    JSONArray root = new JSONArray(respText);
                    Object obj2 = root.get(2);
                    // Element 2 may be an object rather than an array. An object carrying
                    // "IsSecure" means the folder is locked, so the saved folder login for its
                    // "FolderId" is cleared before access is reported as denied.
                    if ((obj2 instanceof JSONObject) && ((JSONObject) obj2).has("IsSecure")) {
                        long id = ((JSONObject) obj2).getLong("FolderId");
                        LegacyMailMessageRequestCommand.this.getMailboxContext().clearFolderLogin(id);
                        return new CommandStatus.FOLDER_ACCESS_DENIED(id);
                    } else if (root.getJSONArray(2).getJSONObject(0).has("NoMSG")) {
                        return new MailCommandStatus.NO_MSG(new AccountIdParams<>(((Params) LegacyMailMessageRequestCommand.this.getParams()).getMailId(), LegacyMailMessageRequestCommand.this.getUserLogin()));
                    } else {
                        return super.onResponseOk(response);
                    }
                } catch (JSONException e) {
                    return new CommandStatus.ERROR<>(e);
                }
            }

           @Override
            protected CommandStatus<?> onError(Response response) {
                try {
                    String respText = response.getText();
                    // Here element 2 is read as an object, not an array. Any parse failure is
                    // swallowed, so the default onError handles every body that lacks "NoBody".
                    if (!TextUtils.isEmpty(respText) && new JSONArray(respText).getJSONObject(2).has("NoBody")) {
                        return new MailCommandStatus.NO_BODY();
                    }
                } catch (JSONException e) {
                }
                return super.onError(response);
            }
        };
    }

    @NonNull
    protected MailMessageContent parseMailMessage(Response response) throws PostExecuteException {
        JSONArray root;
        try {
            // The message is taken from the first object of the element-2 array, the same layout
            // that onResponseOk checks for "NoMSG".
            root = new JSONArray(response.getText()).getJSONArray(2);
            return new MailMessageParser(getMailboxContext().getProfile().getLogin()).parse(root.getJSONObject(0));
        } catch (JSONException e) {
            throw new PostExecuteException("json", e);
        }
    }

    // Reads the login through the Params' own mailbox context. The NO_MSG status pairs this login
    // with the mail id.
    final String getUserLogin() {
        return ((Params) getParams()).getMailboxContext().getProfile().getLogin();
    }
}
