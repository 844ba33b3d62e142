package ru.pelraro.mailbox.cmd.server;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import gmail.google.mail.app.R;

/**
 * Processor of the Tornado answers that name the reason of a refusal: an answer whose status is
 * not 200 (nor 403, a session not accepted) and which carries an "error" word becomes an ERROR
 * with {@link ErrorDetails} (the reason and the message to show), or {@link ATTEMPTS_EXCEEDED}
 * when too many codes were tried. Other answers are processed as ResponseProcessingCommand does.
 */
public class ExpandedTornadoResponseProcessor extends ResponseProcessingCommand {

    public static final String REASON_ATTEMPTS_EXCEEDED = "attempts_exceeded";
    public static final String REASON_INVALID_CODE = "invalid_code";

    public ExpandedTornadoResponseProcessor(NetworkCommand.Response response, NetworkCommand.ResponseDelegate delegate) {
        super(response, delegate);
    }

    @Override
    public CommandStatus<?> process() {
        if (getResponse().getStatusCode() == HttpURLConnection.HTTP_OK) {
            try {
                JSONObject root = new JSONObject(getResponse().getText());
                int status = root.optInt("status", HttpURLConnection.HTTP_OK);
                if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_FORBIDDEN && root.has("error")) {
                    return createErrorStatus(root.getString("error"));
                }
            } catch (JSONException e) {
                // not an object with a reason: processed as any other answer
            }
        }
        return super.process();
    }

    /**
     * The "body" object of an answer.
     */
    static JSONObject bodyOf(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        try {
            return new JSONObject(response.getText()).getJSONObject("body");
        } catch (JSONException e) {
            throw new NetworkCommand.PostExecuteException(e);
        }
    }

    static CommandStatus<?> createErrorStatus(String reason) {
        if (REASON_ATTEMPTS_EXCEEDED.equals(reason)) {
            return new ATTEMPTS_EXCEEDED(new ErrorDetails(reason, R.string.phone_attempts_exceeded));
        } else if (REASON_INVALID_CODE.equals(reason)) {
            return new CommandStatus.ERROR<ErrorDetails>(new ErrorDetails(reason, R.string.phone_code_invalid));
        }
        return new CommandStatus.ERROR<ErrorDetails>(new ErrorDetails(reason, R.string.unable_to_complete_request));
    }

    /**
     * The reason the server gave and the string resource of the message for the user.
     */
    public static class ErrorDetails {
        public final String reason;
        public final int messageResId;

        public ErrorDetails(String reason, int messageResId) {
            this.reason = reason;
            this.messageResId = messageResId;
        }
    }

    /**
     * Too many codes were tried; a new one must be asked for.
     */
    public static class ATTEMPTS_EXCEEDED extends CommandStatus.ERROR<ErrorDetails> {
        public ATTEMPTS_EXCEEDED(ErrorDetails details) {
            super(details);
        }
    }
}
