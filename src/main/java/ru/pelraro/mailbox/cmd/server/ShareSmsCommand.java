package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.cmd.AppsFlyerParams;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Invites contacts to the application by SMS, sent by the server for the given account: the POST
 * fields are the contacts' phones ("to") and the invitation "text".
 */
@ApiPath({"api", "v1", "share", "sms"})
@CommandProtocol(name = "TORNADO_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "ShareSmsCommand")
public class ShareSmsCommand extends PostEncodedCommand<ShareSmsCommand.Params, AppsFlyerParams> {

    public ShareSmsCommand(Context context, Params params) {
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

    public static class Params extends ShareMailCommand.Params {
        public Params(String login, List<Contact> contacts, String text) {
            super(login, contacts, text);
        }
    }
}
