package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.server.parsers.JsonMessageParser;
import ru.pelraro.mailbox.cmd.server.parsers.ThreadParser;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailPriority;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads a page of the messages of one thread: GET api/v1/m/threads/messages with the thread id,
 * offset, limit and (first page only) the last known change time. The body holds "messages" (the
 * message objects JsonMessageParser reads) and "thread" (the thread, as in ThreadParser); the
 * change time is the top-level "last_modified".
 */
@ApiPath({"api", "v1", "m", "threads", "messages"})
@CommandProtocol(name = "TORNADO_MPOP", protocol = ApiFactories.ApiFactoryProvider.class)
@LogConfig(logLevel = Level.D, logTag = "ThreadRequestCommand")
public class ThreadRequestCommand extends AbstractGzipCommand<ThreadRequestCommand.Params, ThreadRequestCommand.ThreadMessagesData> {

    public ThreadRequestCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected ThreadMessagesData onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            JSONObject root = new JSONObject(response.getText());
            JSONObject body = root.getJSONObject("body");
            JsonMessageParser messageParser = new JsonMessageParser(getLogin(), getParams().mSnippetLimit);
            JSONArray messagesJson = body.getJSONArray("messages");
            List<MailMessage> messages = new ArrayList<MailMessage>();
            for (int i = 0; i < messagesJson.length(); i++) {
                messages.add(messageParser.parseMessage(messagesJson.getJSONObject(i)));
            }
            MailThread thread = new ThreadParser(getMailboxContext(), new MailPriority.MailsListPriorityParser())
                    .parseThread(body.getJSONObject("thread"));
            return new ThreadMessagesData(messages, Collections.singletonList(thread), root.getLong("last_modified"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends ServerCommandEmailParams {

        @Param(httpMethod = HttpMethod.GET, headerName = "thread")
        private final String mThreadId;
        @Param(httpMethod = HttpMethod.GET, headerName = "offset")
        private final int mOffset;
        @Param(httpMethod = HttpMethod.GET, headerName = "limit")
        private final int mLimit;
        @Param(httpMethod = HttpMethod.GET, headerName = "last_modified", getterName = "getLastModified")
        private final long mLastModified;
        @Param(httpMethod = HttpMethod.GET, headerName = "snippet_limit", getterName = "getSnippetLimit")
        final int mSnippetLimit;
        @Param(httpMethod = HttpMethod.GET, headerName = "refresh_mailbox", getterName = "getRefreshMailBoxQueryValue")
        private final RequestInitiator mRequestInitiator;

        public Params(LoadMailsParams<String> params, int snippetLimit, RequestInitiator requestInitiator) {
            super(params.getMailboxContext());
            mThreadId = params.getContainerId();
            mOffset = params.getOffset();
            mLimit = params.getLimit();
            mLastModified = params.getLastModified();
            mSnippetLimit = snippetLimit;
            mRequestInitiator = requestInitiator;
        }

        /**
         * Only the first page asks for the changes since the last known time.
         */
        public Long getLastModified() {
            return mOffset == 0 ? mLastModified : null;
        }

        public Integer getSnippetLimit() {
            return mSnippetLimit == 0 ? null : mSnippetLimit;
        }

        public Integer getRefreshMailBoxQueryValue() {
            return RequestInitiator.MANUAL.equals(mRequestInitiator) ? 1 : null;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            Params params = (Params) o;
            return mOffset == params.mOffset && mLimit == params.mLimit && mLastModified == params.mLastModified
                    && mSnippetLimit == params.mSnippetLimit
                    && (mThreadId != null ? mThreadId.equals(params.mThreadId) : params.mThreadId == null);
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (mThreadId != null ? mThreadId.hashCode() : 0);
            result = 31 * result + mOffset;
            result = 31 * result + mLimit;
            result = 31 * result + (int) (mLastModified ^ (mLastModified >>> 32));
            return 31 * result + mSnippetLimit;
        }
    }

    /**
     * The messages of the page, the thread they belong to, and the server's change time.
     */
    public static class ThreadMessagesData implements TimedKeyValueSource<MailMessage, MailThread> {
        private final Collection<MailMessage> mMessages;
        private final Collection<MailThread> mThreads;
        private final long mLastModified;

        public ThreadMessagesData(Collection<MailMessage> messages, Collection<MailThread> threads, long lastModified) {
            mMessages = messages;
            mThreads = threads;
            mLastModified = lastModified;
        }

        @Override
        public Collection<MailMessage> getKeys() {
            return mMessages;
        }

        @Override
        public Collection<MailThread> getValues() {
            return mThreads;
        }

        @Override
        public long getRetryDelay() {
            return mLastModified;
        }

        @Override
        public boolean isRetryable() {
            return false;
        }
    }
}
