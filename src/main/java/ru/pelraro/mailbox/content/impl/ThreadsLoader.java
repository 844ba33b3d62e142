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
import ru.pelraro.mailbox.cmd.SyncThreadsCommand;
import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.database.LoadThreadRepresentations;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.cache.CacheIndexField;
import ru.pelraro.mailbox.content.cache.IndexQuery;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads thread representations per folder, keyed by folder id.
 */
@LogConfig(logLevel = Level.D, logTag = "ThreadsLoader")
class ThreadsLoader extends BaseEntityManager<MailThreadRepresentation, Long> {

    private final Context mContext;

    ThreadsLoader(CommonDataManager dataManager) {
        super(dataManager);
        mContext = dataManager.getApplicationContext();
    }

    @Override
    public EntityManager.EntityLoader<List<MailThreadRepresentation>, ?> getFromCache(Long folderId) throws AccessibilityException {
        return new FromCacheLoader<Long, MailThreadRepresentation, FromCacheLoader<Long, MailThreadRepresentation, ?>>(
                mContext, getDataManager(), folderId) {

            // Queues an access check on the requested folder before the cache is read.
            @Override
            protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker checker) {
                return checker.addPendingFolderAccessCheck(mQueryParam);
            }

            @Override
            protected List<MailThreadRepresentation> loadInternal() {
                String account = getMailboxContext().getProfile().getLogin();
                // Filters by folder and account and caps the result at mLimit, so the size may be
                // below the real number of threads.
                List<MailThreadRepresentation> mailMessages = mManager.getCache().getMailThreadRepresentationCache().query(
                        new IndexQuery.Builder(CacheIndexField.FOLDER, mQueryParam)
                                .and(CacheIndexField.ACCOUNT, account)
                                .limit(mLimit)
                                .build());
                return mailMessages;
            }
        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> refresh(Long folderId) {
        return new RefreshLoader<Long, MailThreadRepresentation>(
                mContext, getDataManager(), folderId) {
            // getTotalCount declares AccessibilityException; here it is rethrown unchecked, so a
            // failed folder check surfaces as a RuntimeException.
            @Override
            protected int countOfInternal() {
                try {
                    return getTotalCount(mQueryParam);
                } catch (AccessibilityException e) {
                    throw new RuntimeException("Should not be happen", e);
                }
            }

            @Override
            void onSyncCompleted(LoadMailsParams<Long> params, BaseCommand<?, ?> command) {
                getDataManager().prefetchOnCheckNew(params.getContainerId());
            }

            @Override
            @Analytics
            ContentLoadCommand<?, ?, ?> createSyncCmd(LoadMailsParams<Long> params, RequestInitiator requestInitiator) {
                SyncThreadsCommand loadCommand = MailCommandFactory.create(mContext)
                        .withInitiator(requestInitiator).createLongUpdateCommand(params);
                Context context = getContext();
                Map<String, String> parameters = new LinkedHashMap<String, String>();
                parameters.put("Event", String.valueOf("ServerRequest_Update"));
                if (!(context instanceof NullContextWrapper)) {
                    AnalyticsHolder.getLogger(context).logEvent("Threads_Event", parameters);
                }
                return loadCommand;
            }

            @Override
            AbstractDaoCommand<LoadMailsParams<Long>, MailThreadRepresentation, Integer> createLocalCmd(LoadMailsParams<Long> params) {
                return new LoadThreadRepresentations(mContext, params);
            }

            @Override
            protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker checker) {
                return checker.addPendingFolderAccessCheck(mQueryParam);
            }
        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> getMore(Long folderId, int limit) {
        return new GetMoreLoader<Long, MailThreadRepresentation>(
                mContext, getDataManager(), folderId, limit) {
            @Override
            protected int countOfInternal() {
                try {
                    return getTotalCount(mQueryParam);
                } catch (AccessibilityException e) {
                    throw new RuntimeException("Should not be happen", e);
                }
            }

            @Override
            void onSyncCompleted(LoadMailsParams<Long> params, BaseCommand<?, ?> command) {
                getDataManager().notifyResourceChanged(MailThreadRepresentation.getContentUri(params.getAccount()));
            }

            @Override
            @Analytics
            ContentLoadCommand<?, ?, ?> createSyncCmd(LoadMailsParams<Long> params, RequestInitiator requestInitiator) {
                SyncThreadsCommand loadCommand = MailCommandFactory.create(mContext)
                        .withInitiator(requestInitiator).createLongUpdateCommand(params);
                Context context = getContext();
                Map<String, String> parameters = new LinkedHashMap<String, String>();
                parameters.put("Event", String.valueOf("ServerRequest_GetMore"));
                if (!(context instanceof NullContextWrapper)) {
                    AnalyticsHolder.getLogger(context).logEvent("Threads_Event", parameters);
                }
                return loadCommand;
            }

            @Override
            AbstractDaoCommand<LoadMailsParams<Long>, MailThreadRepresentation, Integer> createLocalCmd(LoadMailsParams<Long> params) {
                return new LoadThreadRepresentations(mContext, params);
            }

            @Override
            protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker checker) {
                return checker.addPendingFolderAccessCheck(mQueryParam);
            }

        };
    }

    /**
     * Estimates how many threads the folder holds. The result is -1 when the folder is not cached.
     */
    private int getTotalCount(Long folderId) throws AccessibilityException {
        MailBoxFolder folder = getDataManager().getCache().getFoldersCache().get(folderId);
        int total = -1;
        if (folder != null) {
            int foldersTotal = folder.getMessagesCount();

            // Reads the cached threads synchronously through the cache loader; that loader also
            // queues a folder access check.
            @SuppressWarnings("unchecked")
            List<MailThreadRepresentation> threads = (List<MailThreadRepresentation>) ((FromCacheLoader) getFromCache(folderId)).loadInternal();

            // cached threads hold fewer messages than the folder: report more than is cached
            total = getMessagesInThreads(threads);
            // Example: 3 cached threads holding 12 messages in a folder of 40 gives 3 + 10 = 13,
            // so more can still be loaded; with 40 or more messages it gives 3.
            if (total < foldersTotal) {
                total = threads.size() + 10;
            } else {
                total = threads.size();
            }
        }
        return total;
    }

    /**
     * Sums message counts over the threads; an empty list gives 0.
     */
    private int getMessagesInThreads(List<MailThreadRepresentation> dbThreads) {
        int count = 0;
        for (MailThreadRepresentation thread : dbThreads) {
            count += thread.getMessagesCount();
        }
        return count;
    }
}
