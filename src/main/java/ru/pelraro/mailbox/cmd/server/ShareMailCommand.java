package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.AppsFlyerParams;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Invites contacts to the application by mail, sent by the server from the given account: the
 * POST fields are the contacts' addresses ("to", one field each) and the invitation "text".
 */
@ApiPath({"api", "v1", "share", "mail"})
@CommandProtocol(name = "TORNADO_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "ShareMailCommand")
public class ShareMailCommand extends PostEncodedCommand<ShareMailCommand.Params, AppsFlyerParams> {

    public ShareMailCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    public String getLogin() {
        return getParams().getLogin();
    }

    @Override
    protected AppsFlyerParams onPostExecuteRequest(Response response) {
        return new AppsFlyerParams();
    }

    /**
     * The account that shares, the contacts and the text; each contact's connect data (its
     * address, or its phone for SMS) is where the invitation goes.
     */
    public static class Params extends CommandParams {
        private final String mLogin;
        @Param(httpMethod = HttpMethod.POST, headerName = "to", getterName = "getRecipients", type = Param.Type.COLLECTION)
        private final List<Contact> mContacts;
        @Param(httpMethod = HttpMethod.POST, headerName = "text")
        private final String mText;

        public Params(String login, List<Contact> contacts, String text) {
            super(null);
            mLogin = login;
            mContacts = new ArrayList<Contact>(contacts);
            mText = text;
        }

        public String getLogin() {
            return mLogin;
        }

        @Override
        public String getEmail() {
            return mLogin;
        }

        public List<String> getRecipients() {
            List<String> recipients = new ArrayList<String>();
            for (Contact contact : mContacts) {
                recipients.add(contact.getConnectData());
            }
            return recipients;
        }

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) return false;
            Params params = (Params) o;
            return getRecipients().equals(params.getRecipients())
                    && (mLogin != null ? mLogin.equals(params.mLogin) : params.mLogin == null)
                    && (mText != null ? mText.equals(params.mText) : params.mText == null);
        }

        @Override
        public int hashCode() {
            int result = 31 * super.hashCode() + getRecipients().hashCode();
            return 31 * result + (mLogin != null ? mLogin.hashCode() : 0);
        }
    }
}
