/*
 * Posts an encoded message to cgi-bin/sentmsg using the LEGACY_MPOP protocol. The custom delegate
 * reads the third element of the JSON array response and turns it into NO_AUTH, SIMPLE_ERROR or
 * OK. The OK result, like onPostExecuteRequest's result, comes from createResult.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.AppsFlyerParams;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@ApiPath({"cgi-bin", "sentmsg"})
@CommandProtocol(protoClass = ApiFactories.ApiFactoryProvider.class, value = "LEGACY_MPOP")
@CacheableCommand
@LogConfig(logTag = "SendMessage", logLevel = Level.I)
public class SendMessageCommand extends PostEncodedCommand {

    public SendMessageCommand(Context context, SendMailParameters params) {
        super(context, params);
    }

    @Override
    protected NetworkCommand.ResponseDelegate getCustomDelegate() {
        return resizeImage();
    }

    // Supplies the response delegate. Because it is protected, a subclass can override it to swap
    // in different response handling.
    protected CommandStatusHelper<SendMailParameters, AppsFlyerParams>.Delegate resizeImage() {
        return new SendMessageResultHandler();
    }

    // Returns a new, empty AppsFlyerParams and does not read the response. onPostExecuteRequest
    // and the delegate's OK path both call it, so both produce the same kind of result.
    protected AppsFlyerParams createResult(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        return new AppsFlyerParams();
    }

    @Override
    protected Object onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        return createResult(response);
    }

    class SendMessageResultHandler extends CommandStatusHelper<SendMailParameters, AppsFlyerParams>.DefaultDelegate {

        @Override
        protected CommandStatus<?> onResponseOk(NetworkCommand.Response response) {
            try {
                // The result object is the third item of the response array
                JSONObject resultObject = new JSONArray(response.getText()).getJSONObject(2);
                // The security-image flag is checked before Error. For example,
                // {"ShowSecurityImage":1,"Error":"x"} gives NO_AUTH, while
                // {"ShowSecurityImage":0,"Error":""} falls through to OK.
                if (resultObject.has("ShowSecurityImage") && resultObject.getInt("ShowSecurityImage") != 0) {
                    return new CommandStatus.NO_AUTH<>(getNoAuthInfo());
                } else if (resultObject.has("Error") && !TextUtils.isEmpty(resultObject.getString("Error"))) {
                    return new CommandStatus.SIMPLE_ERROR<>(resultObject.getString("Error"));
                }

                return new CommandStatus.OK<>(createResult(response));
            } catch (NetworkCommand.PostExecuteException e) {
                return new CommandStatus.ERROR<>(e);
            } catch (JSONException e) {
                return new CommandStatus.ERROR<>(e);
            }
        }
    }
}
