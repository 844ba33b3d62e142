package ru.pelraro.mailbox.cmd.server;

import java.util.Collections;
import java.util.List;

/**
 * The result of a command. Callers tell the outcome apart by the concrete class; the data a
 * status carries is read with {@link #getData()}.
 *
 * @param <V> type of the carried data
 */
public abstract class CommandStatus<V> {

    private final V mData;

    protected CommandStatus() {
        this(null);
    }

    protected CommandStatus(V data) {
        mData = data;
    }

    public V getData() {
        return mData;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + mData + "}";
    }

    /**
     * The command did its job; the data is its product.
     */
    public static class OK<V> extends CommandStatus<V> {
        public OK() {
            super();
        }

        public OK(V data) {
            super(data);
        }
    }

    /**
     * An OK whose content did not change since the last request.
     */
    public static class NOT_MODIFIED<V> extends OK<V> {
        public NOT_MODIFIED() {
            super();
        }

        public NOT_MODIFIED(V data) {
            super(data);
        }
    }

    public static class ERROR<V> extends CommandStatus<V> {
        public ERROR() {
            super();
        }

        public ERROR(V data) {
            super(data);
        }
    }

    /**
     * An error whose message comes from the server as it is.
     */
    public static class SIMPLE_ERROR<V> extends ERROR<V> {
        public SIMPLE_ERROR(V data) {
            super(data);
        }
    }

    /**
     * The server refused the request as malformed; the data holds the error object it gave, if
     * any.
     */
    public static class BAD_REQUEST<V> extends ERROR<V> {
        public BAD_REQUEST(V errors) {
            super(errors);
        }
    }

    /**
     * The data is the HTTP status code.
     */
    public static class ERROR_WITH_STATUS_CODE extends ERROR<Integer> {
        public ERROR_WITH_STATUS_CODE(int statusCode) {
            super(statusCode);
        }
    }

    /**
     * The server could not be reached after every attempt; the data is the cause, if known.
     */
    public static class ERROR_CONNECTION_TIMEOUT<V> extends CommandStatus<V> {
        public ERROR_CONNECTION_TIMEOUT() {
            super();
        }

        public ERROR_CONNECTION_TIMEOUT(V cause) {
            super(cause);
        }
    }

    /**
     * The server answered with a redirect; the data is the new location.
     */
    public static class REDIRECT<V> extends CommandStatus<V> {
        public REDIRECT(V location) {
            super(location);
        }
    }

    /**
     * The folder asks for its password; the data is the folder id.
     */
    public static class FOLDER_ACCESS_DENIED extends CommandStatus<Long> {
        public FOLDER_ACCESS_DENIED(Long folderId) {
            super(folderId);
        }
    }

    /**
     * The account is not authorized (any more); the error info tells which account and protocol.
     */
    public static class NO_AUTH<V> extends CommandStatus<V> {
        private final ServerErrorInfo mErrorInfo;

        public NO_AUTH(ServerErrorInfo errorInfo) {
            mErrorInfo = errorInfo;
        }

        public ServerErrorInfo getErrorInfo() {
            return mErrorInfo;
        }
    }

    /**
     * The request went without a valid session; the group that ran it may authorize and retry.
     */
    public static class BAD_SESSION<V> extends CommandStatus<V> {
        private final ServerErrorInfo mErrorInfo;

        public BAD_SESSION(ServerErrorInfo errorInfo) {
            mErrorInfo = errorInfo;
        }

        public ServerErrorInfo getErrorInfo() {
            return mErrorInfo;
        }
    }

    /**
     * Several accounts of one request are not authorized; one error info for each.
     */
    public static class NO_AUTH_MULTIPLE extends CommandStatus<Void> {
        private final List<ServerErrorInfo> mErrors;

        public NO_AUTH_MULTIPLE(List<ServerErrorInfo> errors) {
            mErrors = Collections.unmodifiableList(errors);
        }

        public List<ServerErrorInfo> getErrors() {
            return mErrors;
        }
    }

    /**
     * The user cancelled the authorization the command needed.
     */
    public static class AUTH_CANCELLED<V> extends CommandStatus<V> {
        public AUTH_CANCELLED() {
            super();
        }
    }

    public static class CANCELLED<V> extends CommandStatus<V> {
        public CANCELLED() {
            super();
        }
    }

    /**
     * The command has not run (yet), or decided that it had nothing to do.
     */
    public static class NOT_EXECUTED<V> extends CommandStatus<V> {
        public NOT_EXECUTED() {
            super();
        }
    }

    /**
     * The command was queued but did not finish.
     */
    public static class NOT_COMPLETED<V> extends CommandStatus<V> {
        public NOT_COMPLETED() {
            super();
        }
    }
}
