/*
 * Defines the shared base for entity managers, which keeps the CommonDataManager, plus nested
 * loader builders for mail items. Every BaseLoader runs its access checks before loadInternal or
 * countOfInternal. AsyncLoader subclasses return nothing from load(): they submit a local DAO
 * command together with a sync command and react through callbacks. RefreshLoader reloads the
 * first page and gets a callback when local data is ready, while GetMoreLoader fetches from an
 * offset. FromCacheLoader counts by loading its list.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.LoadMailsCmd;
import ru.pelraro.mailbox.cmd.ContentLoadCommand;
import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.SyncRequestCommand;
import ru.pelraro.mailbox.cmd.server.RequestCommand;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "BaseEntityManager")
abstract class BaseEntityManager<T extends MailItem<?>, ID> implements EntityManager<T, ID> {

    public static final int LIMIT_FOR_ONE_PAGE = 60;
    static final int ABSENT_CONTAINER = -1;

    BaseEntityManager(CommonDataManager mngr) {
        mDataManager = mngr;
    }

    private final CommonDataManager mDataManager;

    CommonDataManager getDataManager() {
        return mDataManager;
    }

    abstract static class RefreshLoader<ID, T> extends AsyncLoader<ID, T, RefreshLoader<ID, T>> {

        RefreshLoader(Context context, CommonDataManager manager, ID idOrParams) {
            super(context, manager, idOrParams);
        }

        @Override
        protected Void loadInternal() {
            final MailboxProfile profile = getMailboxContext().getProfile();
            final String login = profile.getLogin();

            // A refresh always asks for the first page: offset 0 and mLimit items, which is 60
            // unless limit() was given another positive value.
            final LoadMailsParams<ID> params = new LoadMailsParams<ID>(getMailboxContext(), mQueryParam, 0, mLimit);

            // The sync command is wrapped in a SyncRequestCommand and paired with the local DAO
            // command in one RequestCommand, so the manager gets both in a single submission.
            final SyncRequestCommand syncRequestCmd = new SyncRequestCommand(getContext(), getMailboxContext(),
                    createSyncCmd(params, mRequestInitiator));

            RequestCommand requestCmd = new RequestCommand(createLocalCmd(params), syncRequestCmd);

            // Two listeners are registered: the auth listener ends in onSyncCompleted, and the
            // single-command listener sees each sub-command as it finishes.
            mManager.submitRequest(requestCmd, createAuthCompletedListener(profile, syncRequestCmd, params), new DefaultDataManagerImpl.OnSingleCommandCompleted(login, getSingleCommandCallback()) {
                @Override
                public <V> void onSingleComplete(BaseCommand<?, V> command, V response) {
                    // Only a DAO command that was not cancelled is passed to the base handling;
                    // other sub-commands that complete here are ignored.
                    if(!command.isCancelled() && command instanceof AbstractDaoCommand) {
                        super.onSingleComplete(command, response);
                        // The DAO response is cast to AsyncDbHandler.CommonResponse, and the
                        // onLocalCmdCompleted hook runs only for a response that did not fail,
                        // after super has handled it.
                        if (!((AsyncDbHandler.CommonResponse) response).isFailed()) {
                            RefreshLoader.this.onLocalCmdCompleted(params, response);
                        }
                    }
                }
            });
            // Results arrive through the callbacks, so the return value is always null.
            return null;
        }

        <V> void onLocalCmdCompleted(LoadMailsParams<ID> params, V response) {
        }


    }

    abstract static class GetMoreLoader<ID, T> extends AsyncLoader<ID, T, GetMoreLoader<ID, T>> {

        private final int mOffset;

        GetMoreLoader(Context context, CommonDataManager manager, ID idOrParams, int offset) {
            super(context, manager, idOrParams);
            mOffset = offset;
        }

        @Override
        protected Void loadInternal() {
            final MailboxProfile profile = getMailboxContext().getProfile();
            final LoadMailsParams<ID> params = new LoadMailsParams<ID>(getMailboxContext(), mQueryParam, mOffset, mLimit);

            ContentLoadCommand<?, ?, ?> syncCmd = createSyncCmd(params, mRequestInitiator);
            LoadMailsCmd loadMailsCmd = new LoadMailsCmd(mManager.getApplicationContext(), getMailboxContext(), createLocalCmd(params), syncCmd);
            mManager.submitRequest(loadMailsCmd, createAuthCompletedListener(profile, syncCmd, params));
            return null;
        }

    }

    abstract static class AsyncLoader<ID, T, B extends AsyncLoader<ID, T, ?>> extends BaseLoader<ID, Void, B> {
        public AsyncLoader(Context context, CommonDataManager manager, ID idOrParams) {
            super(context, manager, idOrParams);
            // This is the default page size, so a loader used without limit() still asks for 60
            // items.
            mLimit = LIMIT_FOR_ONE_PAGE;
        }

        @SuppressWarnings("unchecked")
        @Override
        public B limit(int limit) {
            // Non-positive sizes fall back to the default: limit(0) or limit(-5) give 60, while
            // limit(20) keeps 20.
            return super.limit(limit <= 0 ? LIMIT_FOR_ONE_PAGE : limit);
        }

        abstract AbstractDaoCommand<LoadMailsParams<ID>, T, Integer> createLocalCmd(LoadMailsParams<ID> params);

        DefaultDataManagerImpl.OnAuthCommandCompletedWithListener createAuthCompletedListener(final MailboxProfile profile, final BaseCommand<?, ?> syncCmd,
                                                                                              final LoadMailsParams<ID> params) {
            return new DefaultDataManagerImpl.OnAuthCommandCompletedWithListener(getAccessCallBackHolder(), profile, mManager, getCmdCompleteListener()) {
                @Override
                public void onCommandComplete(BaseCommand command) {
                    super.onCommandComplete(command);
                    // onSyncCompleted runs after the base listener's handling and is skipped when
                    // the command was cancelled.
                    if(!command.isCancelled()) {
                        AsyncLoader.this.onSyncCompleted(params, syncCmd);
                    }
                }
            };
        }

        abstract ContentLoadCommand<?, ?, ?> createSyncCmd(LoadMailsParams<ID> params, RequestInitiator requestInitiator);

        abstract void onSyncCompleted(LoadMailsParams<ID> params, BaseCommand<?, ?> syncCmd);
    }

    /**
     * Fluent builder: limit() and requestInitiator() return this cast to the concrete type T so
     * calls can chain. Nothing is validated here, so a loader that is not asynchronous keeps
     * mLimit at 0 until limit() is called.
     */
    public abstract static class BaseLoader<ID, R, T extends BaseLoader<ID, R, ?>> extends ActionBuilderImpl<T> implements
            EntityManager.EntityLoader<R, T> {

        final ID mQueryParam;
        int mLimit;
        CommonDataManager mManager;

        /**
         * Stays null until requestInitiator() is called, and is passed to createSyncCmd as it is.
         */
        RequestInitiator mRequestInitiator;

        BaseLoader(Context context, CommonDataManager manager, ID idOrParams) {
            super(context, manager);
            mQueryParam = idOrParams;
            mManager = manager;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T limit(int limit) {
            mLimit = limit;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T requestInitiator(RequestInitiator initiator) {
            mRequestInitiator = initiator;
            return (T) this;
        }

        @Override
        public RequestInitiator getRequestInitiator() {
            return mRequestInitiator;
        }

        @Override
        public final R load() throws AccessibilityException {
            // An AccessibilityException from the checks propagates before loadInternal runs. Only
            // load() includes the extra checks that subclasses add in addLoadAccessChecking.
            addLoadAccessChecking(getAccessChecker()).executeChecks();
            return loadInternal();
        }

        protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker checker) {
            return checker;
        }

        @Override
        public final int countOf() throws AccessibilityException {
            // Only the shared checks run here; the checks added in addLoadAccessChecking are not
            // applied to counting.
            getAccessChecker().executeChecks();
            return countOfInternal();
        }

        protected abstract int countOfInternal() throws AccessibilityException;

        protected abstract R loadInternal() throws AccessibilityException;

    }

    abstract static class FromCacheLoader<ID, R, T extends BaseLoader<ID, List<R>, ?>> extends BaseLoader<ID, List<R>, T> {


        FromCacheLoader(Context context, CommonDataManager manager, ID idOrParams) {
            super(context, manager, idOrParams);
        }

        @Override
        protected int countOfInternal() throws AccessibilityException {
            // Calls loadInternal directly rather than load(), so counting costs a full load and
            // skips the load-only checks.
            return loadInternal().size();
        }

    }
}
