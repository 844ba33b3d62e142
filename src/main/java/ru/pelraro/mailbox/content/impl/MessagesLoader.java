/*
 * Supplies loaders for one folder's message list: a cache read, a refresh and a get-more page,
 * each as an anonymous subclass of the shared loader base classes. Every loader registers a folder
 * access check for its folder id. Refresh and get-more each provide a local LoadMails DAO command
 * and a server SyncThreadsCommand2 built through MailCommandFactory. Creating that server command
 * logs a MessageList_Event analytics event unless the loader's context is a NullContextWrapper.
 * Total counts come from the folder record, or -1 when there is none. After a sync, refresh
 * prefetches the folder, while get-more only notifies observers of the account's mail content URI.
 */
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
import ru.pelraro.mailbox.cmd.SyncThreadsCommand2;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.database.LoadMails;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MessagesLoader")
class MessagesLoader extends BaseEntityManager<MailMessage, Long> {

    /**
     * Application context of the data manager, used to create loaders and commands; analytics uses
     * the loader's own getContext instead.
     */
    private Context mContext;

    MessagesLoader(CommonDataManager dataManager) {
        super(dataManager);
        mContext = dataManager.getApplicationContext();
    }

    @Override
    public EntityManager.EntityLoader<List<MailMessage>, ?> getFromCache(final Long folderId) throws AccessibilityException {
        return new FromCacheLoader<Long, MailMessage, FromCacheLoader<Long, MailMessage, ?>>(mContext,
                getDataManager(), folderId) {
            @Override
            protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker checker) {
                return checker.addPendingFolderAccessCheck(folderId);
            }

            @Override
            protected List<MailMessage> loadInternal() {
                return mManager.getCache().getMailHeadersCache().getAll(mQueryParam, mLimit);
            }

        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> refresh(final Long folderId) {
        return new RefreshLoader<Long, MailMessage>(mContext, getDataManager(), folderId) {

            @Override
            protected int countOfInternal() {
                // Count comes from the folder record; see getTotalCount for the -1 case.
                return getTotalCount(getAccessCallBackHolder(), mQueryParam);
            }

            @Override
            AbstractDaoCommand<LoadMailsParams<Long>, MailMessage, Integer> createLocalCmd(LoadMailsParams<Long> params) {
                return new LoadMails(mContext, params);
            }

            @Override
            void onSyncCompleted(LoadMailsParams<Long> params, BaseCommand<?, ?> command) {
                // After a refresh sync, new mail in the folder is prefetched rather than only
                // re-notified.
                getDataManager().prefetchOnCheckNew(params.getContainerId());
            }

            @Analytics
            @Override
            ContentLoadCommand<?, ?, ?> createSyncCmd(LoadMailsParams<Long> params, RequestInitiator requestInitiator) {
                // Server command built through the factory with the given request initiator.
                final SyncThreadsCommand2 loadMails =
                        MailCommandFactory.create(mContext)
                                .withInitiator(requestInitiator)
                                .createLongLoadCommand(params);
                Context context = getContext();
                Map<String, String> parameters = new LinkedHashMap<String, String>();
                parameters.put("Event", String.valueOf("ServerRequest_Update"));
                // Analytics is skipped for a NullContextWrapper context; the event is logged when
                // the command is created, not when it finishes.
                if (!(context instanceof NullContextWrapper)) {
                    AnalyticsHolder.getLogger(context).logEvent("MessageList_Event", parameters);
                }
                return loadMails;
            }

            @Override
            protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker checker) {
                return checker.addPendingFolderAccessCheck(mQueryParam);
            }
        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> getMore(final Long folderId, int limit) {
        return new GetMoreLoader<Long, MailMessage>(mContext, getDataManager(), folderId, limit) {

            @Override
            protected int countOfInternal() {
                return getTotalCount(getAccessCallBackHolder(), mQueryParam);
            }

            @Override
            AbstractDaoCommand<LoadMailsParams<Long>, MailMessage, Integer> createLocalCmd(LoadMailsParams<Long> params) {
                return new LoadMails(mContext, params);
            }

            @Override
            void onSyncCompleted(
                    LoadMailsParams<Long> params,
                    BaseCommand<?, ?> command) {
                // Get-more only notifies observers of the account's mail content URI; it does not
                // prefetch as refresh does.
                getDataManager()
                        .notifyResourceChanged(MailMessage.getContentUri(
                                params.getAccount()));
            }

            @Analytics
            @Override
            ContentLoadCommand<?, ?, ?> createSyncCmd(LoadMailsParams<Long> params, RequestInitiator requestInitiator) {
                // Same as refresh's sync command except for the event value ServerRequest_GetMore.
                final SyncThreadsCommand2 loadMails =
                        MailCommandFactory.create(mContext)
                                .withInitiator(requestInitiator)
                                .createLongLoadCommand(params);
                Context context = getContext();
                Map<String, String> parameters = new LinkedHashMap<String, String>();
                parameters.put("Event", String.valueOf("ServerRequest_GetMore"));
                if (!(context instanceof NullContextWrapper)) {
                    AnalyticsHolder.getLogger(context).logEvent("MessageList_Event", parameters);
                }
                return loadMails;
            }

            @Override
            protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker checker) {
                return checker.addPendingFolderAccessCheck(mQueryParam);
            }
        };
    }

    /**
     * Returns the folder's message count, or -1 when the data manager returns no folder for that
     * id.
     */
    private int getTotalCount(AccessCallBackHolder callBackDelegate, Long folderId) {
        MailBoxFolder folder = getDataManager().getFolder(callBackDelegate, folderId);
        return folder == null ? -1 : folder.getMessagesCount();
    }
}
