/*
 * Runs account-manager calls on a background pool and orders them with a read-write lock. Removals
 * take the write lock and wait at most 5 seconds for the platform result. Adding accounts,
 * updating credentials and fetching auth tokens share the read lock and wait with no limit. Every
 * call returns a FutureResult over its queued FutureTask. Removals stay in pendingTasks until
 * done, and an add first waits for them, then removes again any account whose deleting status
 * records a failed removal.
 */
package ru.pelraro;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * {@link android.accounts.AccountManager} replacement that wraps each account adding/removing into
 * synhronized section
 */
@LogConfig(logTag = "SynchronizedAccountManagerWrapper", logLevel = Level.D)
public class SynchronizedAccountManagerWrapper extends CachingAccountManager {

    /**
     * A cached pool hands each task to an idle or new thread at once, so submissions never queue
     * behind one another; ordering comes only from the locks.
     */
    private Executor executor = Executors.newCachedThreadPool(new NamedThreadFactory());

    /**
     * Serializes the cleanup scans in AddAccountTask, so two adds never inspect and remove failed
     * accounts at the same time.
     */
    private final Object accountLock = new Object();
    /**
     * Removals still queued or running; each is offered before submission and removes itself in
     * RemoveFuture.done.
     */
    private Queue<FutureTask<?>> pendingTasks = new ConcurrentLinkedQueue<>();
    /**
     * Write side for removals and read side for every other operation, so reads run together but
     * never alongside a removal.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    public SynchronizedAccountManagerWrapper(Context context) {
        super(context);
    }

    @Deprecated
    @Override
    public AccountManagerFuture<Boolean> removeAccountAsync(final Account account, final AccountManagerCallback<Boolean> callback, final Handler handler) {
        clearCache();
        FutureTask<Boolean> task = new RemoveFuture<>(new RemoveAccountTask<Boolean>(account) {

            @NonNull
            @Override
            AccountManagerFuture<Boolean> startRemoval() {
                return accountManager().removeAccount(account, new RefreshingCallback(callback, SynchronizedAccountManagerWrapper.this), handler);
            }

        });
        // Offered before submitting: in the reverse order a fast task could finish and run done()
        // before being queued, leaving a finished task in the queue.
        pendingTasks.offer(task);
        return submitTask(task);
    }

    @Override
    public AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] features, Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        // Unlike a removal, the add is not put in pendingTasks; its cleanup runs on the pool
        // thread inside AddAccountTask.call.
        final AddAccountTask task = new AddAccountTask(accountType, authTokenType, features, options, activity, callback, handler);
        return submitCallable(task);
    }

    @Override
    public AccountManagerFuture<Bundle> updateCredentials(final Account account, final String authTokenType, final Bundle options, final Activity activity, final AccountManagerCallback<Bundle> callback, final Handler handler) {
        // Read lock with timeout 0, so this waits for any running removal to release the write
        // lock and then blocks until the platform returns.
        Callable<Bundle> future = new AccountOperation<Bundle>(0, lock.readLock()) {
            @NonNull
            @Override
            AccountManagerFuture<Bundle> startOperation() {
                return accountManager().updateCredentials(account, authTokenType, options, activity, callback, handler);
            }
        };
        return submitCallable(future);
    }

    @Override
    public AccountManagerFuture<Bundle> getAuthTokenWithNotify(final Account account, final String authTokenType, final Bundle options, final boolean notifyAuthFailure, final AccountManagerCallback<Bundle> callback, final Handler handler) {
        // Same read-lock, no-timeout pattern as updateCredentials, with notifyAuthFailure passed
        // to the platform getAuthToken.
        Callable<Bundle> future = new AccountOperation<Bundle>(0, lock.readLock()) {
            @NonNull
            @Override
            AccountManagerFuture<Bundle> startOperation() {
                return accountManager().getAuthToken(account, authTokenType, options, notifyAuthFailure, callback, handler);
            }
        };
        return submitCallable(future);
    }

    @NonNull
    private <B> AccountManagerFuture<B> submitCallable(Callable<B> callable) {
        final FutureTask<B> task = new FutureTask<>(callable);
        return submitTask(task);
    }

    @NonNull
    private <B> AccountManagerFuture<B> submitTask(FutureTask<B> task) {
        // The wrapper is created before execute and returned at once; callers block only when they
        // ask it for the result.
        FutureResult<B> futureResult = new FutureResult<>(task);
        executor.execute(task);
        return futureResult;
    }

    private static class NamedThreadFactory implements ThreadFactory {

        private int threadCount;
        @Override
        public synchronized Thread newThread(@NonNull Runnable r) {
            // synchronized keeps increments of the counter from racing, so names run thread#0,
            // thread#1 and so on without repeats.
            return new Thread(r, "AccountManagerWrapper thread#" + threadCount++);
        }

    }

    /**
     * Being an inner class, its constructor reads the enclosing wrapper's write lock; every
     * removal marks the account and then calls the subclass's startRemoval under that lock.
     */
    abstract class RemoveAccountTask<B> extends AccountOperation<B> {

        private final Account account;

        public RemoveAccountTask(Account account) {
            // 5000 ms limits the wait for the platform result, during which the write lock stays
            // held and every read-lock operation waits.
            super(5000, lock.writeLock());
            this.account = account;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
        @NonNull
        AccountManagerFuture<B> startOperation() {
            accountManager().setUserData(account, "mark_to_remove", "remove_it");
            return startRemoval();
        }

        @NonNull
        abstract AccountManagerFuture<B> startRemoval();

        @Override
        void onCancelled() {
            super.onCancelled();
            // Writes the value that AddAccountTask.removeDeletingAccounts compares each account's
            // deleting status against.
            accountManager().setUserData(account, "account_key_deleted", "account_value_deleting_error");
        }

    }

    private class RemoveFuture<B> extends FutureTask<B> {

        public RemoveFuture(Callable<B> callable) {
            super(callable);
        }

        @Override
        protected void done() {
            super.done();
            // done runs on any completion, whether success, failure or cancellation, so
            // pendingTasks keeps only unfinished removals; remove just returns false if an add
            // already polled the task.
            pendingTasks.remove(this);
        }

    }

    /**
     * Template for one platform call: takes the given lock, starts the operation, waits for its
     * result and unlocks in finally.
     */
    private abstract static class AccountOperation<B> implements Callable<B> {

        private final int timeoutMillis;
        @NonNull
        private final Lock lock;

        protected AccountOperation(int timeoutMillis, @NonNull Lock lock) {
            this.timeoutMillis = timeoutMillis;
            this.lock = lock;
        }

        @Override
        public B call() throws Exception {
            try {
                AccountManagerFuture<B> operaionFuture = null;
                try {
                    this.lock.lock();
                    operaionFuture = startOperation();
                    // A timeout of 0 means no limit; any other value is the number of milliseconds
                    // the platform future is given.
                    if (timeoutMillis == 0) {
                        return operaionFuture.getResult();
                    } else {
                        return operaionFuture.getResult(timeoutMillis, TimeUnit.MILLISECONDS);
                    }
                } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                    e.printStackTrace();
                    // Only cancellation cancels the platform future and runs onCancelled; IO and
                    // authenticator errors are just printed and rethrown unchanged.
                    if (e instanceof OperationCanceledException) {
                        if (operaionFuture != null) {
                            operaionFuture.cancel(true);
                        }
                        onCancelled();
                    }
                    throw e;
                }
            } finally {
                this.lock.unlock();
            }
        }

        @NonNull
        abstract AccountManagerFuture<B> startOperation();

        void onCancelled() {
        }

    }

    /**
     * Adapts the queued FutureTask to AccountManagerFuture; cancelling it cancels the task, and a
     * cancelled task makes get throw CancellationException, which passes through uncaught.
     */
    private static class FutureResult<B> implements AccountManagerFuture<B> {
        private final FutureTask<B> task;

        public FutureResult(FutureTask<B> task) {
            this.task = task;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return task.cancel(mayInterruptIfRunning);
        }

        @Override
        public boolean isCancelled() {
            return task.isCancelled();
        }

        @Override
        public boolean isDone() {
            return task.isDone();
        }

        @Override
        public B getResult() throws OperationCanceledException, IOException, AuthenticatorException {
            try {
                return task.get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
                // Interruption and any failure inside the task, including a cancelled platform
                // operation, are rethrown as AuthenticatorException wrapping the original.
                throw new AuthenticatorException(e);
            }
        }

        @Override
        public B getResult(long timeout, TimeUnit unit) throws OperationCanceledException, IOException, AuthenticatorException {
            try {
                return task.get(timeout, unit);
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
                throw new AuthenticatorException(e);
            } catch (TimeoutException e) {
                e.printStackTrace();
                // A timeout on the task becomes OperationCanceledException; the task itself keeps
                // running.
                throw new OperationCanceledException(e);
            }
        }
    }

    /**
     * Raw AccountOperation, so call returns Object and callAfterCleanup casts the result to
     * Bundle.
     */
    private class AddAccountTask extends AccountOperation {

        private final String accountType;
        private final String authTokenType;
        private final String[] features;
        private final Bundle options;
        private final Activity activity;
        private final AccountManagerCallback<Bundle> callback;
        private final Handler handler;

        @Override
        public Object call() throws Exception {
            // Overrides call so cleanup runs first on the pool thread, before super.call takes the
            // read lock.
            return callAfterCleanup();
        }

        public AddAccountTask(String accountType, String authTokenType, String[] features, Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
            super(0, lock.readLock());
            this.accountType = accountType;
            this.authTokenType = authTokenType;
            this.features = features;
            this.options = options;
            this.activity = activity;
            this.callback = callback;
            this.handler = handler;
        }

        public Bundle callAfterCleanup() throws Exception {
            removeDeletingAccounts();
            return (Bundle) super.call();
        }

        @Override
        @NonNull
        AccountManagerFuture<Bundle> startOperation() {
            return accountManager().addAccount(accountType, authTokenType, features, options, activity, callback, handler);
        }

        protected void removeDeletingAccounts() {
            waitForPendingTasks();

            // Each account of this type whose deleting status equals the error marker written by
            // RemoveAccountTask.onCancelled is removed again here, under accountLock.
            synchronized (accountLock) {
                Account[] accounts = accountManager().getAccountsByType("gmail.google.mail.app");
                for (Account account : accounts) {
                    final String status = MailboxProfile.getAccountDeletingStatus(SynchronizedAccountManagerWrapper.this, account.name);
                    if ("account_value_deleting_error".equals(status)) {
                        removeDeletingAccount(account);
                    }
                }
            }
        }

        /**
         * Drains pendingTasks, waiting up to 6 seconds for each removal and cancelling any that
         * fails or times out; with three stuck removals the add waits about 18 seconds here.
         */
        private void waitForPendingTasks() {
            while (true) {
                FutureTask<?> task = pendingTasks.poll();
                if (task != null) {
                    try {
                        task.get(6, TimeUnit.SECONDS);
                    } catch (InterruptedException | ExecutionException | TimeoutException e) {
                        e.printStackTrace();
                        task.cancel(true);
                    }
                } else {
                    break;
                }
            }
        }

        /**
         * Marks the account as RemoveAccountTask does, then removes it with no callback and waits
         * up to 6 seconds; failures are printed, and cancellation also cancels the future.
         */
        private void removeDeletingAccount(Account account) {
            accountManager().setUserData(account, "mark_to_remove", "remove_it");
            AccountManagerFuture<Boolean> future = accountManager().removeAccount(account, null, handler);
            try {
                future.getResult(6, TimeUnit.SECONDS);
            } catch (OperationCanceledException e) {
                e.printStackTrace();
                future.cancel(true);
            } catch (IOException | AuthenticatorException e) {
                e.printStackTrace();
            }
        }

    }

}
