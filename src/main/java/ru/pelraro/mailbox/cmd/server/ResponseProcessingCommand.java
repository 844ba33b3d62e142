/*
 * Turns a network response into a CommandStatus with the delegate's help. HTTP statuses other than
 * 200 go straight to onError. For a 200, the delegate extracts a status string from the body,
 * which is parsed as an integer and dispatched to the matching delegate callback.
 */
package ru.pelraro.mailbox.cmd.server;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.log.Log;

public class ResponseProcessingCommand extends ResponseProcessor {

    private static final Log LOG = Log.getLog(ResponseProcessingCommand.class);

    public ResponseProcessingCommand(NetworkCommand.Response response, NetworkCommand.ResponseDelegate delegate) {
        super(response, delegate);
    }

    @Override
    public CommandStatus<?> process() {
        CommandStatus<?> status;
        if (getDelegate().isStringResponse()) {
            LOG.d("response " + getResponse().getText());
        } else {
            LOG.d("response status = " + getResponse().getStatusCode());
        }
        if (getResponse().getStatusCode() != 200) {
            status = getDelegate().onError(getResponse());
        } else {
            // The delegate's status string must be numeric. A value such as "OK" makes
            // Integer.parseInt throw NumberFormatException out of process.
            switch (Integer.parseInt(getDelegate().getResponseStatus(getResponse().getText()))) {
                case 200:
                    status = getDelegate().onResponseOk(getResponse());
                    break;
                case 400:
                    // A 400 body that is not valid JSON falls back to onError instead of
                    // onBadRequest.
                    try {
                        status = getDelegate().onBadRequest(new JSONObject(getResponse().getText()));
                    } catch (JSONException e) {
                        status = getDelegate().onError(getResponse());
                    }
                    break;
                // Any other number, such as 500 inside the body of an HTTP 200, is treated as an
                // error.
                default:
                    status = getDelegate().onError(getResponse());
                    break;
            }
        }
        return status;
    }
}
