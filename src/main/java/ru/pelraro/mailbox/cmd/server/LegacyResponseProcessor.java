package ru.pelraro.mailbox.cmd.server;

import java.net.HttpURLConnection;

/**
 * Processor of the legacy cgi-bin answers: JSON arrays whose element 1 is a status word and
 * element 2 the payload. "OK" is a success, "NoAuth" an invalid session, "AccessDenied" and
 * "InvalidPassword" a folder that asks for its password, "NotModified" unchanged content,
 * "SwitchToImap" a mailbox the service hands over to IMAP; any
 * other word, and any HTTP status but 200 (304 aside), is an error. A response that is not text
 * is judged by its HTTP status alone.
 */
public class LegacyResponseProcessor extends ResponseProcessor {

    public static final String STATUS_OK = "OK";
    public static final String STATUS_NO_AUTH = "NoAuth";
    public static final String STATUS_ACCESS_DENIED = "AccessDenied";
    public static final String STATUS_INVALID_PASSWORD = "InvalidPassword";
    public static final String STATUS_NOT_MODIFIED = "NotModified";
    public static final String STATUS_SWITCH_TO_IMAP = "SwitchToImap";

    public LegacyResponseProcessor(NetworkCommand.Response response, NetworkCommand.ResponseDelegate delegate) {
        super(response, delegate);
    }

    @Override
    public CommandStatus<?> process() {
        NetworkCommand.Response response = getResponse();
        NetworkCommand.ResponseDelegate delegate = getDelegate();
        if (response.getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
            return delegate.onNotModified();
        }
        if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
            return delegate.onError(response);
        }
        if (!delegate.isStringResponse()) {
            return delegate.onResponseOk(response);
        }
        String status = delegate.getResponseStatus(response.getText());
        if (STATUS_OK.equals(status)) {
            return delegate.onResponseOk(response);
        } else if (STATUS_NO_AUTH.equals(status)) {
            return delegate.onUnauthorized();
        } else if (STATUS_ACCESS_DENIED.equals(status) || STATUS_INVALID_PASSWORD.equals(status)) {
            return delegate.onFolderAccessDenied();
        } else if (STATUS_NOT_MODIFIED.equals(status)) {
            return delegate.onNotModified();
        } else if (STATUS_SWITCH_TO_IMAP.equals(status)) {
            return new MailCommandStatus.SWITCH_TO_IMAP();
        }
        return delegate.onError(response);
    }
}
