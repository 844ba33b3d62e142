/*
 * Fetches configuration content from the "mobile/{slot}" path on the NETWORK pool, using a default
 * scheme and host taken from string resources. getResponseProcessor hands each response to a
 * processor that decodes the text and routes it to the delegate by status code.
 * onPostExecuteRequest turns the response text into a ConfigurationContent through parseConfig.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.support.annotation.NonNull;

import gmail.google.mail.app.R;

import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.server.CommandProtocol.ApiFactory;
import ru.pelraro.mailbox.cmd.server.parsers.ConfigurationParser;
import ru.pelraro.mailbox.content.ConfigurationContent;

@ExecutionPool(pool = "NETWORK")
@ApiPath({"mobile", "{slot}"})
@CommandConfig(name = "config_content", schemeResId = R.string.rb_pub_native_default_scheme, hostResId =
        R.string.rb_pub_native_default_host)
public class ConfigContentCommand extends AbstractGzipCommand {

    private final ConfigurationParser configParser = new ConfigurationParser();

    public ConfigContentCommand(Context context, RbParams params) {
        super(context, params);
    }

    // Parses the whole response text as one JSON object. A malformed body becomes a
    // PostExecuteException, so callers only have to handle that one failure type; the stack trace
    // is printed first.
    @NonNull
    protected ConfigurationContent parseConfig(NetworkCommand.Response response)
            throws NetworkCommand.PostExecuteException {
        try {
            JSONObject jsonObject = new JSONObject(response.getText());
            return new ConfigurationParser().parseConfiguration(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new NetworkCommand.PostExecuteException(e);
        }
    }

    // Leaves the connection unchanged, so this request carries no session data and never throws
    // BadSessionException.
    @Override
    protected void setUpSession(URLConnection connection) throws NetworkCommand.BadSessionException {

    }

    @Override
    protected Object onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        return parseConfig(response);
    }

    // The ApiFactory is not used. Only the response and the delegate go to the processor.
    @Override
    protected ResponseProcessor getResponseProcessor(NetworkCommand.Response response, ApiFactory apiFactory,
            NetworkCommand.ResponseDelegate delegate) {
        return new ConfigResponseProcessor(response, delegate);
    }

    private static class ConfigResponseProcessor extends ResponseProcessor {

        ConfigResponseProcessor(NetworkCommand.Response response,
                NetworkCommand<RbParams, ConfigurationContent>.ResponseDelegate delegate) {
            super(response, delegate);
        }

        @Override
        public CommandStatus<?> process() {
            // The text is decoded before the status check, so onResponseOk and onError both
            // receive a response whose text is already decoded.
            getResponse().decodeTextLegacy();
            switch (getResponse().getStatusCode()) {
                case 200:
                    return getDelegate().onResponseOk(getResponse());
                // Every status other than 200 is treated as an error, including other 2xx codes
                // such as 204.
                default:
                    return getDelegate().onError(getResponse());
            }
        }
    }
}
