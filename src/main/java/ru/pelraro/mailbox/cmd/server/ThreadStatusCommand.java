/*
 * Requests one page of a folder's thread list from the thread status endpoint and turns the JSON
 * reply into threads, folders and the server's last_modified value. Params maps a LoadMailsParams
 * page (folder, offset, limit, last modified) and a snippet length onto request keys, and its
 * getters decide the values of the optional keys. After the request, onPostExecuteRequest runs
 * parseResponse, which uses the two parsers built in the constructor and rejects replies whose
 * folder list fails FolderListValidator. Error replies go through the delegate from
 * createDelegate, which maps folder errors to specific statuses.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailPriority;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.cmd.server.parsers.FolderParser;
import ru.pelraro.mailbox.cmd.server.parsers.ThreadParser;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@ApiPath(path = {"api", "v1", "m", "threads", "status"})
@CommandProtocol(name = "TORNADO_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "ThreadStatusRequest")
public class ThreadStatusCommand extends AbstractGzipCommand {

    // Shared by every instance, and each ThreadParser built in the constructor receives this same
    // parser.
    private static final MailPriority.MailPriorityParser priorityParser = new MailPriority.MailsListPriorityParser();


    public static class Params extends ServerCommandEmailParams {

        /**
         * Static constant whose sent value comes from the getter: 1 for a manual refresh,
         * otherwise null.
         */
        @Param(method= HttpMethod.GET, key="refresh_mailbox", optional = true, getter = "getRefreshMailBoxQueryValue")
        private static final int PARAM_VALUE_REFRESH_MAILBOX = 1;

        @Param(key = "last_modified", optional = true, getter = "getLastModified")
        private final long mLastModified;

        @Param(key="folder")
        final long mFolderId;

        @Param(key = "offset")
        private final int mOffset;

        @Param(key = "limit")
        private final int mCount;

        @Param(key = "snippet_limit", optional = true, getter = "getSnippetLimit")
        private final Integer mSnippetLimit;

        /**
         * Not a request key and not part of equals or hashCode, so params that differ only in
         * initiator compare equal.
         */
        private final RequestInitiator mRequestInitiator;

        public Params(LoadMailsParams<Long> params, int messageSnippetSymbolsCount) {
            this(params, messageSnippetSymbolsCount, null);
        }

        /**
         * The snippet count is stored boxed as given, and a count of 0 is turned into null by
         * getSnippetLimit rather than here.
         */
        public Params(LoadMailsParams<Long> params, int messageSnippetSymbolsCount, RequestInitiator requestInitiator) {
            super(params.getMailboxContext());
            mLastModified = params.getLastModified();
            mFolderId = params.getContainerId();
            mOffset = params.getOffset();
            mCount = params.getLimit();
            mSnippetLimit = messageSnippetSymbolsCount;
            mRequestInitiator = requestInitiator;
        }

        public Integer getSnippetLimit() {
            // A count of 0 yields null and 150 yields 150. mSnippetLimit is boxed from an int, so
            // it is never null here.
            return mSnippetLimit == 0 ? null : mSnippetLimit;
        }

        public Integer getRefreshMailBoxQueryValue() {
            // Only RequestInitiator.MANUAL yields 1. Any other initiator, including the null set
            // by the two-argument constructor, yields null.
            return RequestInitiator.MANUAL.equals(mRequestInitiator) ? PARAM_VALUE_REFRESH_MAILBOX : null;
        }

        // The stored timestamp is only sent for the first page
        public long getLastModified() {
            // With offset 0 and a stored value of 1500 this sends 1500, while offset 20 sends 1
            // whatever was stored.
            return mOffset == 0 ? mLastModified : 1;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            // Compares the raw mLastModified rather than getLastModified, so two later-page params
            // with different stored timestamps are unequal even though both send 1.
            return mFolderId == params.mFolderId && mOffset == params.mOffset && mCount == params.mCount
                    && mLastModified == params.mLastModified
                    && !(mSnippetLimit != null ? !mSnippetLimit.equals(params.mSnippetLimit) : params.mSnippetLimit != null);

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (int) (mFolderId ^ (mFolderId >>> 32));
            result = 31 * result + mOffset;
            result = 31 * result + mCount;
            result = 31 * result + (mSnippetLimit != null ? mSnippetLimit.hashCode() : 0);
            result = 31 * result + (int) (mLastModified ^ (mLastModified >>> 32));
            return result;
        }
    }

    // Result of a successful parse: threads as keys, folders as values, and the server's
    // last_modified value reported through getRetryDelay.
    public static class ThreadStatusData implements TimedKeyValueSource<MailThread, MailBoxFolder> {

        private final Collection<MailThread> threads;
        private final Collection<MailBoxFolder> folders;
        private final long lastModified;

        public ThreadStatusData(Collection<MailThread> threads, Collection<MailBoxFolder> folders, long lastModified) {
            this.threads = threads;
            this.folders = folders;
            this.lastModified = lastModified;
        }

        @Override
        public Collection<MailThread> getKeys() {
            return threads;
        }

        @Override
        public Collection<MailBoxFolder> getValues() {
            return folders;
        }

        @Override
        public long getRetryDelay() {
            return lastModified;
        }

        @Override
        public boolean isRetryable() {
            // Always false, so this result never marks itself as retryable.
            return false;
        }
    }

    private final FolderParser folderParser;
    private final ThreadParser threadParser;

    public ThreadStatusCommand(Context context, Params params) {
        this(context, params, null);
    }

    // The parsers are built after super returns because they take getMailboxContext from the base
    // class.
    public ThreadStatusCommand(Context context, Params params, ApiSettings settings) {
        super(context, params, settings);
        folderParser = new FolderParser(getMailboxContext());
        threadParser = new ThreadParser(getMailboxContext(), priorityParser);
    }

    // Only the bad-request reply is specialised here, and every other response case comes from
    // TornadoDelegate.
    protected CommandStatusHelper<Params, ThreadStatusData>.Delegate createDelegate() {
        return new TornadoDelegate() {
            @Override
            public CommandStatus<?> onBadRequest(JSONObject errorsJSONObject) {
                if (errorsJSONObject != null) {
                    try {
                        // Only a "folder" entry is examined. Errors under any other key fall
                        // through to a generic BAD_REQUEST that carries the whole errors object.
                        if (errorsJSONObject.has("folder")) {
                            JSONObject error = errorsJSONObject.getJSONObject("folder");
                            String errorCode = error.getString("error");
                            if (errorCode.equals("not_exists")) {
                                // Reports the folder id this request asked for, not an id taken
                                // from the reply.
                                return new MailCommandStatus.ERROR_FOLDER_NOT_EXIST(((Params) getParams()).mFolderId);
                            } else if (errorCode.equals("not_open")) {
                                // Unlike not_exists, the id for not_open comes from the reply's
                                // value field. Any other folder error code falls through to
                                // BAD_REQUEST below.
                                Long value = error.getLong("value");
                                return new CommandStatus.FOLDER_ACCESS_DENIED(value);
                            }
                        }
                        return new CommandStatus.BAD_REQUEST<>(errorsJSONObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return new CommandStatus.BAD_REQUEST<>(null);
            }
        };
    }

    @NonNull
    protected ThreadStatusData parseResponse(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        try {
            // Expects body.threads and body.folders arrays plus a top-level last_modified. Any
            // missing key or type mismatch raises JSONException, which is wrapped below as
            // PostExecuteException.
            JSONObject jsonObject = new JSONObject(response.getText());
            JSONObject body = jsonObject.getJSONObject("body");
            JSONArray threadArray = body.getJSONArray("threads");
            JSONArray foldersObject = body.getJSONArray("folders");
            List<MailThread> threads = threadParser.parseArray(threadArray);
            List<MailBoxFolder> folders = folderParser.parseArray(foldersObject);
            long retryDelay = jsonObject.getLong("last_modified");
            // Threads are parsed before validation but are dropped if the folder list is invalid,
            // and the validator's message becomes the exception text.
            FolderListValidator validator = new FolderListValidator(folders);
            if (validator.isValid()) {
                return new ThreadStatusData(threads, folders, retryDelay);
            } else {
                throw new NetworkCommand.PostExecuteException(validator.getErrorMessage());
            }
        } catch (JSONException e) {
            throw new NetworkCommand.PostExecuteException(e);
        }
    }

    @Override
    protected NetworkCommand.ResponseDelegate getCustomDelegate() {
        // Builds a new delegate on each call.
        return createDelegate();
    }

    @Override
    protected Object onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        // The parsed ThreadStatusData becomes the command's result object.
        return parseResponse(response);
    }
}
