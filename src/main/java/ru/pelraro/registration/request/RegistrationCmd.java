package ru.pelraro.registration.request;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.auth.request.PostRequest;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.registration.ui.ErrorValue;

/**
 * A request of the registration service (host "registration"). It answers
 * {"status": "ok", "body": {...}} or {"status": "fail", "body": [{"key", "error"}, ...]}: OK
 * carries what {@link #parseBody(JSONObject)} makes of the body, a refusal is BAD_REQUEST with
 * the list of {@link ErrorValue}s.
 */
public abstract class RegistrationCmd<P, R> extends PostRequest<P, R> {

    protected RegistrationCmd(Context context, P params) {
        super(context, params);
    }

    protected abstract R parseBody(JSONObject body) throws JSONException;

    @Override
    protected R onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        try {
            JSONObject body = new JSONObject(response.getText()).optJSONObject("body");
            return parseBody(body != null ? body : new JSONObject());
        } catch (JSONException e) {
            throw new NetworkCommand.PostExecuteException(e);
        }
    }

    @Override
    protected ResponseDelegate getCustomDelegate() {
        return new ResponseDelegate() {
            @Override
            protected String getResponseStatusImpl(String body) {
                try {
                    return "ok".equalsIgnoreCase(new JSONObject(body).optString("status")) ? "200" : "400";
                } catch (JSONException e) {
                    return "-1";
                }
            }

            @Override
            protected CommandStatus<?> onBadRequest(JSONObject object) {
                return new CommandStatus.BAD_REQUEST<>(ErrorValue.parse(object.opt("body")));
            }

            @Override
            protected CommandStatus<?> onFolderAccessDenied() {
                return new CommandStatus.ERROR<>();
            }
        };
    }
}
