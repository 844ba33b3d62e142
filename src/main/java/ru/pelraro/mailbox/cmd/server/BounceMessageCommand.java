/*
 * Sends a bounce request to the cgi-bin/bouncemsg path, reusing SendMessageCommand with its own
 * response handler. The handler parses the body as a JSON array and inspects its third element. An
 * object there defers to the normal send-message handling. An array is read as per-recipient
 * results, and a first entry whose "status" is "SEND" gives OK. Any other shape, or a parse
 * failure, becomes an ERROR status.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;

@UrlPath(pathSegments = {"cgi-bin", "bouncemsg"})
public class BounceMessageCommand extends SendMessageCommand {

    public BounceMessageCommand(Context context, SendMailParameters parameters) {
        super(context, parameters);
    }

    @Override
    protected DefaultDelegate resizeImage() {
        return new SendMessageResultHandler() {

            @Override
            protected CommandStatus<?> onResponseOk(Response response) {
                try {
                    JSONArray resultBlockWithGeneralResult = new JSONArray(response.getText());
                    // get(2) throws JSONException when the array has fewer than three elements,
                    // and the catch below turns that into ERROR.
                    final Object part = resultBlockWithGeneralResult.get(2);
                    if (part instanceof JSONObject) {
                        return super.onResponseOk(response);
                    } else if (part instanceof JSONArray) {
                        final JSONArray jsonArray = resultBlockWithGeneralResult.getJSONArray(2);
                        final JSONObject to = jsonArray.getJSONObject(0);
                        // Only the first recipient entry decides the outcome: for a third element
                        // [{"status":"SEND"}] the result is OK with createResult, while
                        // [{"status":"FAIL"}] gives ERROR carrying that object's JSON text.
                        if ("SEND".equals(to.getString("status"))) {
                            return new CommandStatus.OK(BounceMessageCommand.this.createResult(response));
                        } else {
                            return new CommandStatus.ERROR(to.toString());
                        }
                    }
                    return new CommandStatus.ERROR("Unknown response " + response.getText());
                } catch (PostExecuteException e) {
                    return new CommandStatus.ERROR(e);
                } catch (JSONException e) {
                    return new CommandStatus.ERROR(e);
                }
            }
        };
    }

    @Override
    protected ResponseDelegate getCustomDelegate() {
        // Each call builds a fresh handler through resizeImage, so no handler state is shared
        // between responses.
        return resizeImage();
    }
}
