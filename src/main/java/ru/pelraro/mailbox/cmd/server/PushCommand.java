/*
 * Calls the push endpoint described by CommandConfig, with the gzip header inherited from
 * AbstractGzipCommand, and keeps the response body under "push_social_networks_and_services_id".
 * The custom delegate reports every body as "OK", so the body is never inspected for a status.
 * setUpSession is empty, so no session is applied to the connection.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import gmail.google.mail.app.R;

import java.net.URLConnection;

import ru.pelraro.mailbox.cmd.AppsFlyerParams;

/**
 * Stores the id returned by the push server in the default shared preferences.
 */
@CommandConfig(name = "push", schemeResId = R.string.push_default_scheme, hostResId = R.string.push_default_host)
@CommandTag(name = "mail_filter")
public class PushCommand extends AbstractGzipCommand {

    public PushCommand(Context context, CommandParams params) {
        super(context, params);
    }

    /**
     * Builds a new anonymous DefaultDelegate on every call; getCustomDelegate hands it to the base
     * class.
     */
    protected CommandStatusHelper<CommandParams, AppsFlyerParams>.Delegate createDelegate() {
        return new DefaultDelegate() {

            @Override
            protected String getResponseStatusImpl(String responseBody) {
                 return "OK";
            }
        };
    }
    @NonNull
    @Override
    protected AppsFlyerParams onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        // The whole response text is stored as is, and apply writes it in the background. The
        // response is not passed to the returned AppsFlyerParams.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putString("push_social_networks_and_services_id", response.getText());
        editor.apply();
        return new AppsFlyerParams();
    }

    @Override
    protected NetworkCommand.ResponseDelegate getCustomDelegate() {
        return createDelegate();
    }

    @Override
    protected void setUpSession(URLConnection connection) throws NetworkCommand.BadSessionException {

    }
}
