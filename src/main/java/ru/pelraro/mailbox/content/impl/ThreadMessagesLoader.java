package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.MailCommandFactory;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.ContentLoadCommand;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.SyncStringMailsCommand;
import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.database.LoadThreadMessages;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.cache.CacheIndexField;
import ru.pelraro.mailbox.content.cache.IndexQuery;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads the messages of one thread, keyed by thread id.
 */
@LogConfig(logLevel = Level.D, logTag = "ThreadsMessagesLoader")
class ThreadMessagesLoader extends BaseEntityManager<MailMessage, String> {

    private final Context mContext;

    ThreadMessagesLoader(CommonDataManager dataManager) {
        super(dataManager);
        mContext = dataManager.getApplicationContext();
    }

    @Override
    public EntityManager.EntityLoader<List<MailMessage>, ?> getFromCache(String threadId) throws AccessibilityException {
        return new FromCacheLoader<String, MailMessage, FromCacheLoader<String, MailMessage, ?>>(
                mContext, getDataManager(), threadId) {
            @Override
            protected List<MailMessage> loadInternal() {
                // The cache is filtered by account as well, so the same thread id under another
                // login is not mixed in.
                String account = getMailboxContext().getProfile().getLogin();
                // messages of the thread in this account, leaving out several system folders
                List<MailMessage> mailMessages = mManager.getCache().getMailHeadersCache().query(new IndexQuery.Builder()
                        .and(CacheIndexField.THREAD, mQueryParam)
                        .and(CacheIndexField.ACCOUNT, account)
                        .andNot(CacheIndexField.FOLDER, 500002L)
                        .andNot(CacheIndexField.FOLDER, 950L)
                        .andNot(CacheIndexField.FOLDER, 500001L)
                        .andNot(CacheIndexField.FOLDER, 500009L)
                        .limit(mLimit)
                        .build());
                return mailMessages;
            }
        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> refresh(String threadId) {
        return new RefreshLoader<String, MailMessage>(
                mContext, getDataManager(), threadId) {

            @Override
            protected int countOfInternal() {
                // Total comes from the cached thread's actual message count, or -1 when the thread
                // is not known.
                return getTotalCount(getAccessCallBackHolder(), mQueryParam);
            }

            @Override
            void onSyncCompleted(LoadMailsParams<String> params, BaseCommand<?, ?> command) {
                // After a refresh the data manager is told this thread was loaded; getMore only
                // sends a change notification.
                getDataManager().onThreadLoaded(params.getContainerId());
            }

            @Override
            @Analytics
            ContentLoadCommand<?, ?, ?> createSyncCmd(LoadMailsParams<String> params, RequestInitiator requestInitiator) {
                SyncStringMailsCommand loadCommand = MailCommandFactory.create(mContext)
                        .withInitiator(requestInitiator).createStringLoadCommand(params);
                Context context = getContext();
                Map<String, String> parameters = new LinkedHashMap<String, String>();
                parameters.put("Event", String.valueOf("ServerRequest_Update"));
                // Analytics are skipped when the context is a NullContextWrapper. The load command
                // is returned either way.
                if (!(context instanceof NullContextWrapper)) {
                    AnalyticsHolder.getLogger(context).logEvent("MessageList_Event", parameters);
                }
                return loadCommand;
            }

            @Override
            AbstractDaoCommand<LoadMailsParams<String>, MailMessage, Integer> createLocalCmd(LoadMailsParams<String> params) {
                return new LoadThreadMessages(mContext, params);
            }
        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> getMore(String threadId, int limit) {
        return new GetMoreLoader<String, MailMessage>(
                mContext, getDataManager(), threadId, limit) {
            @Override
            protected int countOfInternal() {
                return getTotalCount(getAccessCallBackHolder(), mQueryParam);
            }

            @Override
            void onSyncCompleted(LoadMailsParams<String> params, BaseCommand<?, ?> command) {
                getDataManager().notifyResourceChanged(MailMessage.getContentUri(params.getAccount()));
            }

            @Override
            @Analytics
            ContentLoadCommand<?, ?, ?> createSyncCmd(LoadMailsParams<String> params, RequestInitiator requestInitiator) {
                SyncStringMailsCommand loadCommand = MailCommandFactory.create(mContext)
                        .withInitiator(requestInitiator).createStringLoadCommand(params);
                Context context = getContext();
                Map<String, String> parameters = new LinkedHashMap<String, String>();
                parameters.put("Event", String.valueOf("ServerRequest_GetMore"));
                if (!(context instanceof NullContextWrapper)) {
                    AnalyticsHolder.getLogger(context).logEvent("MessageList_Event", parameters);
                }
                return loadCommand;
            }

            @Override
            AbstractDaoCommand<LoadMailsParams<String>, MailMessage, Integer> createLocalCmd(LoadMailsParams<String> params) {
                return new LoadThreadMessages(mContext, params);
            }
        };
    }

    /**
     * Returns -1 when the data manager has no thread for this id.
     */
    private int getTotalCount(AccessCallBackHolder call, String threadId) {
        MailThread thread = getDataManager().getThread(call, threadId);
        return thread == null ? -1 : thread.getActualMessagesCount();
    }
}
