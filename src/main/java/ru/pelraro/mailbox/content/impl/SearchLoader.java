/*
 * Supplies loaders for search results: a cache query built from the search, plus refresh and
 * get-more loaders that run SearchLocalCommand locally and a search command on the server.
 * Completion handlers write counts back into the MailboxSearch: a successful local search stores
 * the loaded count and an OK server result stores the server count. Both handlers notify the
 * account's mail content URI whatever the outcome. getTotalCount reads those counters.
 * SearchGetMoreLoader submits its own combined request and passes only successful, non-cancelled
 * local results on to onLocalCmdCompleted.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;
import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

import ru.pelraro.MailCommandFactory;
import ru.pelraro.mailbox.FolderLogin;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.BaseLoadMailsCommand2;
import ru.pelraro.mailbox.cmd.ContentLoadCommand;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.SearchQueryBuilder;
import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.database.SearchLocalCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.SyncRequestCommand;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.cache.CacheIndexField;
import ru.pelraro.mailbox.content.cache.IndexField;
import ru.pelraro.mailbox.content.cache.IndexQuery;
import ru.pelraro.mailbox.content.cache.Query;

class SearchLoader extends BaseEntityManager<MailMessage, MailboxSearch> {

    private final Context mContext;

    SearchLoader(CommonDataManager dataManager) {
        super(dataManager);
        mContext = dataManager.getApplicationContext();
    }

    @Override
    public EntityManager.EntityLoader<List<MailMessage>, ?> getFromCache(final MailboxSearch search) throws AccessibilityException {
        return new FromCacheLoader<MailboxSearch, MailMessage, FromCacheLoader<MailboxSearch, MailMessage, ?>>(mContext, getDataManager(), search) {
            @Override
            protected List<MailMessage> loadInternal() throws AccessibilityException {
                String login = getMailboxContext().getProfile().getLogin();
                IndexQuery.Builder query = mQueryParam.acceptVisitor(new SearchQueryBuilder(login)).getQuery();
                appendRestrictedFolderParams(query);
                IndexQuery indexQuery = query.limit(mLimit).build();
                // A query that is not configured yields an empty list instead of a cache query.
                return isQueryConfigured(indexQuery)
                        ? mManager.getCache().getMailHeadersCache().query(indexQuery)
                        : Collections.<MailMessage>emptyList();
            }

            // A restricted folder is excluded when it has no FolderLogin or when its extra is
            // non-empty; TextUtils.isEmpty treats null and "" alike, so a FolderLogin with a null
            // or empty extra keeps the folder searchable. Example: restricted folder 5 with no
            // FolderLogin adds andNot(FOLDER, 5).
            private void appendRestrictedFolderParams(IndexQuery.Builder query) throws AccessibilityException {
                List<MailBoxFolder> folders = getDataManager().getRealFolders(getAccessCallBackHolder());
                MailboxContext mailboxContext = getDataManager().getMailboxContext();
                for (MailBoxFolder folder : folders) {
                    FolderLogin folderLogin = mailboxContext.getFolderLogin(folder.getId());
                    if (folder.isAccessRestricted() && (folderLogin == null || !TextUtils.isEmpty(folderLogin.getExtra()))) {
                        query.andNot(CacheIndexField.FOLDER, folder.getId());
                    }
                }
            }

            // Configured means more than one AND condition, any OR or OR-NOT condition, or more
            // than one AND-NOT condition; for example, one AND and one AND-NOT condition with no
            // OR conditions counts as not configured.
            private boolean isQueryConfigured(Query<IndexField<?, ?>> indexQuery) {
                return indexQuery.getAndParams().size() > 1 || indexQuery.getOrParams().size() > 0
                       || indexQuery.getOrNotParams().size() > 0
                        || indexQuery.getAndNotParams().size() > 1;
            }
        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> refresh(MailboxSearch search) {
        return new RefreshLoader<MailboxSearch, MailMessage>(mContext, getDataManager(), search) {
            @Override
            public int countOfInternal() {
                // Uses the search's own counters rather than a folder count.
                return getTotalCount(mQueryParam);
            }

            @Override
            AbstractDaoCommand<LoadMailsParams<MailboxSearch>, MailMessage, Integer> createLocalCmd(
                    LoadMailsParams<MailboxSearch> params) {
                return new SearchLocalCommand(mContext, params);
            }

            @Override
            <V> void onLocalCmdCompleted(LoadMailsParams<MailboxSearch> params, V o) {
                // The cast to CommonResponse is checked at runtime, so any other result type
                // throws ClassCastException here.
                localSearchCompleted(params, (AsyncDbHandler.CommonResponse<MailMessage, Integer>) o);
            }

            @Override
            void onSyncCompleted(LoadMailsParams<MailboxSearch> params, BaseCommand<?, ?> command) {
                // Server completion updates the search's server count and notifies observers.
                syncCmdCompleted(params, command);
            }

            @Override
            ContentLoadCommand<?, ?, ?> createSyncCmd(LoadMailsParams<MailboxSearch> params, RequestInitiator requestInitiator) {
                return MailCommandFactory.create(mContext)
                        .withInitiator(requestInitiator).createSearchLoadCommand(params);
            }
        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> getMore(MailboxSearch container, int limit) {
        // Uses SearchGetMoreLoader, which builds and submits its own request rather than the
        // generic get-more flow.
        return new SearchGetMoreLoader(mContext, getDataManager(), container, limit) {
            @Override
            public int countOfInternal() {
                return getTotalCount(mQueryParam);
            }

            @Override
            AbstractDaoCommand<LoadMailsParams<MailboxSearch>, MailMessage, Integer> createLocalCmd(
                    LoadMailsParams<MailboxSearch> params) {
                return new SearchLocalCommand(mContext, params);
            }

            @Override
            <V> void onLocalCmdCompleted(LoadMailsParams<MailboxSearch> params, V o) {
                localSearchCompleted(params, (AsyncDbHandler.CommonResponse<MailMessage, Integer>) o);
            }

            @Override
            void onSyncCompleted(LoadMailsParams<MailboxSearch> params, BaseCommand<?, ?> command) {
                syncCmdCompleted(params, command);
            }

            @Override
            ContentLoadCommand<?, ?, ?> createSyncCmd(LoadMailsParams<MailboxSearch> params, RequestInitiator requestInitiator) {
                return MailCommandFactory.create(mContext)
                        .withInitiator(requestInitiator).createSearchLoadCommand(params);
            }
        };
    }

    private void syncCmdCompleted(LoadMailsParams<MailboxSearch> params, BaseCommand<?, ?> command) {
        // Only an OK result updates the count, read from the first item of the load result; an
        // empty item list would throw from get(0).
        if (command.getResult() instanceof CommandStatus.OK) {
            MailboxSearch search = ((BaseLoadMailsCommand2.LoadResult<?, MailboxSearch>) ((CommandStatus.OK) command.getResult()).getData())
                    .getItems().get(0);
            params.getContainerId().setServerItemsCount(search.getServerItemsCount());
        }
        // Observers are notified whatever the status, so lists refresh even after a failed sync.
        SearchLoader.this.getDataManager().notifyResourceChanged(MailMessage.getContentUri(params.getAccount()));
    }

    private void localSearchCompleted(LoadMailsParams<MailboxSearch> params,
                                      AsyncDbHandler.CommonResponse<MailMessage, Integer> o) {
        // A failed local search leaves the loaded count unchanged but still notifies observers.
        if (!o.isFailed()) {
            Integer resultCount = o.getCount();
            params.getContainerId().setLoadedItemsCount(resultCount);
        }
        SearchLoader.this.getDataManager().notifyResourceChanged(MailMessage.getContentUri(params.getAccount()));
    }

    public int getTotalCount(MailboxSearch searchParam) {
        // When the server has reported 0 but local results exist, the total is the loaded count
        // plus 10. For example, server 0 and loaded 25 give 35, server 0 and loaded 0 give 0, and
        // server 120 gives 120 whatever was loaded.
        return (searchParam.getServerItemsCount() == 0 && searchParam.getLoadedItemsCount() > 0) ?
                searchParam.getLoadedItemsCount() + 10 : searchParam.getServerItemsCount();
    }

    /**
     * Builds and submits a RequestCommand itself, which lets it control which completions reach
     * onLocalCmdCompleted.
     */
    abstract static class SearchGetMoreLoader extends AsyncLoader<MailboxSearch, MailMessage,
            SearchGetMoreLoader> {

        /**
         * Becomes the offset of LoadMailsParams; the page size is the base loader's mLimit.
         */
        private final int mOffset;

        public SearchGetMoreLoader(Context context, CommonDataManager dataManager,
                                   MailboxSearch search, int offset) {
            super(context, dataManager, search);
            mOffset = offset;
        }

        @Override
        protected Void loadInternal() {
            MailboxProfile profile = getMailboxContext().getProfile();
            String login = profile.getLogin();
            final LoadMailsParams<MailboxSearch> params =
                    new LoadMailsParams<>(getMailboxContext(), mQueryParam, mOffset, mLimit);

            // The server search command is wrapped in a SyncRequestCommand and paired with the
            // subclass's local command in one RequestCommand.
            final SyncRequestCommand syncRequestCommand = new SyncRequestCommand<>(getContext(),
                    getMailboxContext(),
                    createSyncCmd(params, mRequestInitiator));

            final RequestCommand requestCommand = new RequestCommand(createLocalCmd(params), syncRequestCommand);

            // The auth listener receives the same syncRequestCommand and params as the submitted
            // request.
            mManager.submitRequest(requestCommand, createAuthCompletedListener(profile, syncRequestCommand, params),
                    new DefaultDataManagerImpl.OnSingleCommandCompleted(login, getSingleCommandCallback()) {

                        @Override
                        public <V> void onSingleComplete(BaseCommand<?, V> command, V result) {
                            // Cancelled commands and non-DAO commands are ignored here; for a DAO
                            // command the base callback runs first, then onLocalCmdCompleted runs
                            // only for a response that has not failed.
                            if (!command.isCancelled() &&
                                    command instanceof AbstractDaoCommand) {
                                super.onSingleComplete(command, result);
                                if (!((AsyncDbHandler.CommonResponse<MailMessage,Integer>) result).isFailed()) {
                                    onLocalCmdCompleted(params, result);
                                }
                            }
                        }

                    });
            // The loader's result type is Void; results arrive through the callbacks.
            return null;
        }

        /**
         * In this class it receives only non-failed local results from the callback above.
         */
        abstract <V> void onLocalCmdCompleted(LoadMailsParams<MailboxSearch> params, V result);
    }


}
