/*
 * Central dispatcher for commands, with two independent paths. The execute methods wrap a command
 * in an AsyncCommand2, push it on a stack and start it; each completion callback removes it from
 * the running set and starts the next pending one. submit instead runs the command as a future
 * task on a named executor and keeps at most one future per equal command in futuresByCommand. A
 * CacheController, picked from the command's CacheControl annotation, sees each start and finish,
 * and ends a run through CompletionListener, which removes the map entry or resubmits commands.
 */
package ru.pelraro.mailbox.serverapi.request;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import ru.pelraro.Locator;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.AsyncCommand2;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.BatchCommand;
import ru.pelraro.mailbox.cmd.CommandCompleteListener2;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.ProgressObservable;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.SingleCommandCallback;
import ru.pelraro.util.ExecutorFactory;
import ru.pelraro.util.Priority;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "RequestArbitor", logLevel = Level.V)
public class RequestArbitor {

    /**
     * Given to controllers by each task. onComplete drops the finished command's future so an
     * equal command can run again later, and resubmit sends a command back through submit.
     */
    public interface CompletionListener {
        void onComplete();
        void resubmit(BaseCommand<?, ?> command);
    }

    public interface CacheController {
        void onCommandStarted(BaseCommand<?, ?> command);

        void onCommandFinished(BaseCommand<?, ?> command, CompletionListener listener);
    }

    /**
     * One instance is created per submit, bound to the command it was created for. resubmit does
     * not use that binding and submits the command passed in.
     */
    private class CommandCallbackImpl implements CompletionListener {

        private final BaseCommand<?, ?> command;

        public CommandCallbackImpl(BaseCommand<?, ?> command) {
            this.command = command;
        }

        @Override
        public void onComplete() {
            futuresByCommand.remove(command);
        }

        @Override
        public void resubmit(BaseCommand<?, ?> command) {
            submit(command);
        }
    }

    /**
     * Used for commands without CacheControl: nothing happens on start, and finish immediately
     * releases the future entry.
     */
    public static class DefaultCacheController implements CacheController {
        @Override
        public void onCommandStarted(BaseCommand<?, ?> command) {
        }

        @Override
        public void onCommandFinished(BaseCommand<?, ?> command
                , CompletionListener api) {
            api.onComplete();
        }
    }

    /**
     * LIFO stack, so the most recently enqueued command is the next one started.
     */
    private final Stack<AsyncCommand2> pendingCommands = new Stack<AsyncCommand2>();
    /**
     * Synchronized set; cancelRunning and hasNoActiveRequests iterate over copies of it rather
     * than the set itself.
     */
    private final Set<AsyncCommand2> runningCommands = Collections.synchronizedSet(new HashSet<AsyncCommand2>());
    private final Context context;

    /**
     * Keyed by the command object itself, so deduplication in submit depends on the commands'
     * equals and hashCode.
     */
    private final ConcurrentMap<BaseCommand<?, ?>, Future<?>> futuresByCommand;
    /**
     * Holds one controller instance per controller class, so all commands naming the same class
     * share that instance's state.
     */
    private final Map<Class<? extends CacheController>, CacheController> controllers = new Hashtable<Class<? extends CacheController>, CacheController>();
    private final Map<String, ExecutorService> poolExecutors = new HashMap<>();

    /**
     * While true, enqueue drops new commands and completions do not start pending ones; submit
     * ignores this flag entirely.
     */
    private volatile boolean suspended;

    public RequestArbitor(Context context, ExecutorProvider... executors) {
        this.context = context;
        initPools(context, executors);
        // Added after the providers, so a provider named "Default" is replaced by this executor.
        // dispatchTask falls back to it for missing or unregistered pools.
        poolExecutors.put("Default", ExecutorFactory.createNamedExecutor(context, 3, "Default"));
        futuresByCommand = new ConcurrentHashMap<BaseCommand<?, ?>, Future<?>>();
    }

    private void initPools(Context context, ExecutorProvider[] executors) {
        for(ExecutorProvider executor : executors) {
            poolExecutors.put(executor.getPoolName(), executor.create(context));
        }
    }

    public static RequestArbitor from(Context context) {
        return Locator.from(context).locate(RequestArbitor.class);
    }

    /**
     * Only forgets the queued and running wrappers without cancelling them; futures from submit
     * are untouched.
     */
    public void clearQueues() {
        pendingCommands.clear();
        runningCommands.clear();
    }

    @Keep
    public boolean hasNoActiveRequests() {
        checkQueues();
        // True only when no wrapper is pending or running and every stored future reports done. A
        // future that is done but still mapped, because its controller has not yet called
        // onComplete, does not count as active.
        return pendingCommands.isEmpty() && runningCommands.isEmpty() && !hasRunningFutures();
    }

    @VisibleForTesting
    protected boolean hasRunningFutures() {
        for (Map.Entry<BaseCommand<?, ?>, Future<?>> entry : new ArrayList<Map.Entry<BaseCommand<?, ?>, Future<?>>>(futuresByCommand.entrySet())) {
            if (!entry.getValue().isDone()) {
                return true;
            }
        }
        return false;
    }

    private void checkQueues() {
        // walks snapshots of the queues without acting on their contents
        for (AsyncCommand2 command : new ArrayList<AsyncCommand2>(pendingCommands)) {
        }
        for (AsyncCommand2 command : new ArrayList<AsyncCommand2>(runningCommands)) {
        }
        for (Map.Entry<BaseCommand<?, ?>, Future<?>> entry : new ArrayList<Map.Entry<BaseCommand<?, ?>, Future<?>>>(futuresByCommand.entrySet())) {
        }
    }

    public Context getContext() {
        return context;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
        if (suspended) {
        }
    }

    private boolean isSuspended() {
        return suspended;
    }

    public void execute4(BaseCommand command) {
        execute3(command, null);
    }

    public void execute3(BaseCommand command, CommandCompleteListener2 listener) {
        enqueue(wrapCommand(command, listener, true));
    }

    /**
     * For a batch, callback receives each sub-command's result as it arrives, and listener fires
     * once when the whole batch completes.
     */
    public void execute2(BatchCommand command, CommandCompleteListener2 listener, SingleCommandCallback callback) {
        enqueue(wrapCallbackCommand(command, listener, callback, true));
    }

    private void enqueue(AsyncCommand2 command) {
        if (!isSuspended()) {
            // Because startNext runs right after this push and pops the top of the stack, the
            // command just pushed is the one started. For example, with an empty stack, enqueue(A)
            // pushes A and immediately executes it, leaving pending empty again.
            pendingCommands.push(command);
            startNext();
            onQueueChanged();
        }
    }

    /**
     * The wrapper reports back through onCommandFinished when its command completes; that informs
     * the listener and, with continueWorking, advances the queue.
     */
    private AsyncCommand2 wrapCommand(BaseCommand command, final CommandCompleteListener2 listener, final boolean continueWorking) {
        return new AsyncCommand2(command) {
            @Override
            protected void onAsyncCommandCompleted() {
                super.onAsyncCommandCompleted();
                onCommandFinished(this, this.getmCommand(), listener, continueWorking);
            }
        };
    }

    /**
     * Unlike wrapCommand, this hands the wrapper to the batch via setListener, so per-command
     * progress arrives in onCommandProgress and from there reaches the optional callback.
     */
    private AsyncCommand2 wrapCallbackCommand(BatchCommand command, CommandCompleteListener2 listener, SingleCommandCallback callback, boolean continueWorking){
        AsyncCommand command2 = new AsyncCommand(command){
            @Override
            protected void onAsyncCommandCompleted() {
                logEvent(this.getmCommand(), "Async command completed ");
                super.onAsyncCommandCompleted();
                onCommandFinished(this, this.getmCommand(), listener, continueWorking);
            }

            @Override
            protected <T> void onCommandProgress(BaseCommand<?, T> command, T result) {
                super.onCommandProgress(command, result);
                if (callback != null) {
                    callback.onSingleComplete(command, result);
                }
            }
        };
        command.setListener(command2);
        return command2;
    }

    /**
     * The listener is told first, then the queue moves on. Both wrappers pass continueWorking as
     * true, so every wrapped command advances the queue on completion.
     */
    private void onCommandFinished(AsyncCommand2 command, BaseCommand baseCommand, CommandCompleteListener2 listener, boolean changePriority) {
        if (null != listener) {
            listener.onCommandComplete(baseCommand);
        }
        if (changePriority) {
            onCommandCompleted(command);
        }
    }

    private void onQueueChanged() {
    }

    private void startNext() {
        if (!pendingCommands.isEmpty()) {
            AsyncCommand2 next = pendingCommands.pop();
            if (null != next) {
                next.execute();
                runningCommands.add(next);
            }
        }
        onQueueChanged();
    }

    /**
     * Removal from the running set happens even while suspended, but the next command starts only
     * when not suspended.
     */
    public void onCommandCompleted(AsyncCommand2 command) {
        if (runningCommands.remove(command)) {
        }
        if (!isSuspended()) {
            startNext();
            onQueueChanged();
        }
    }

    public void cancelAll() {
        cancelRunning();
    }

    /**
     * Cancels a copy of the running wrappers, then clears both collections, so pending wrappers
     * are dropped without being cancelled or started. Futures from submit keep running.
     */
    public void cancelRunning() {
        for (AsyncCommand2 command : new ArrayList<AsyncCommand2>(runningCommands)) {
            command.cancel();
        }
        clearQueues();
    }

    public <T> Future<T> submit(final BaseCommand<?, T> command, Priority priority) {
        Callable<T> callable = new Callable<T>() {
            @Override
            public T call() throws InterruptedException {
                logEvent(command, "execute command");
                return command.execute();
            }
        };
        // Resolved before the task is built, so the task carries the controller that will see both
        // its start and its finish.
        CacheController controller = getCacheController(command);
        CommandCallbackImpl callbackListener = new CommandCallbackImpl(command);
        ControllableFutureTask<T> task;
        Future<T> future;
        // Progress-observable commands get the subclass so that later duplicates can attach their
        // observers to this task.
        if(command instanceof ProgressObservable) {
            task = new ProgressCmdFutureTask<T>(callable, command, controller, callbackListener);
            future = task;
        } else {
            task = new ControllableFutureTask<T>(callable, command, controller, callbackListener);
            future = task;
        }
        // A duplicate submit that returns the old future leaves the old task's priority unchanged.
        task.setPriority(priority);
        logEvent(command, "Add task to future pool ");
        // putIfAbsent makes the check and insert atomic: when two threads submit equal commands,
        // one inserts and dispatches, and the other receives the first future. For example,
        // submit(A) stores futureA and runs it; then submit(A2), with A2.equals(A) and before A's
        // controller calls onComplete, returns futureA, and A2 itself never executes.
        Future<T> old = (Future<T>) futuresByCommand.putIfAbsent(command, future);
        if (old == null) {
            logEvent(command, "Execute task on pool");
            // Called before dispatch so the controller records the start before the task can run
            // and finish on a pool thread.
            task.notifyStarted();
            dispatchTask(task, command.getExecutionPool());
        } else {
            logEvent(command, "command already executing ClassName = ");
            // Assumes the stored future was also built as a ProgressCmdFutureTask, which holds
            // when the earlier equal command was ProgressObservable too.
            attachProgressObservers(command, old);
            future = old;
        }
        return future;
    }

    public <T> Future<T> submit(final BaseCommand<?, T> command) {
        return submit(command, Priority.MEDIUM);
    }

    private <T> void attachProgressObservers(BaseCommand<?, T> command, Future<T> future) {
        if(command instanceof ProgressObservable) {
            ProgressCmdFutureTask<T> progressFuture = (ProgressCmdFutureTask<T>) future;
            List<ProgressObserver<?>> observers = ((ProgressObservable) command).getObservers();
            progressFuture.addProgressObservers(observers);
        }
    }

    @Analytics
    private <T> void dispatchTask(PrioritizedFutureTask<T> task, ExecutionPool pool) {
        ExecutorService service;
        if(pool == null || (service = poolExecutors.get(pool.pool())) == null) {
            service = poolExecutors.get("Default");
        }
        service.execute(task);
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        PoolValidator poolValidator = new PoolValidator();
        // If pool.pool() returns "NETWORK", it validates and no event is sent. A null pool yields
        // "executionPoolIsNull". A name such as "Default", which is not a Pool constant, yields
        // "executionPoolUnknown_Default" and is reported even though a "Default" executor exists.
        params.put("Error_Info", String.valueOf(poolValidator.describePool(pool)));
        boolean condition = poolValidator.isValid();
        if(!(context instanceof NullContextWrapper) && ! (condition)) {
            AnalyticsHolder.getLogger(context).logEvent("Invalid_Execution_Pool_Error", params);
        }
    }

    /**
     * One instance per dispatch. valid stays false unless describePool finds the name among the
     * Pool constants, so isValid must be read after describePool.
     */
    static class PoolValidator {
        private boolean valid;

        public String describePool(ExecutionPool pool) {
            String errorPool = "";
            if(pool != null) {
                try {
                    Pool.valueOf(pool.pool());
                    valid = true;
                } catch (IllegalArgumentException e) {
                    errorPool = "executionPoolUnknown_" + pool.pool();
                }
            } else {
                errorPool = "executionPoolIsNull";
            }
            return errorPool;
        }

        public boolean isValid() {
            return valid;
        }
    }

    /**
     * Each call builds a separate executor with the given priority and this arbiter's context.
     */
    public CommandExecutor createQueue(Priority priority) {
        return new PrioritizedCommandExecutor(priority, context);
    }

    private void logEvent(BaseCommand<?, ?> command, String str) {
    }

    /**
     * Commands whose class has no CacheControl, whether declared directly or inherited, use
     * DefaultCacheController.
     */
    private synchronized CacheController getCacheController(BaseCommand<?, ?> command) {
        Class<? extends BaseCommand> cls = command.getClass();
        Class<? extends CacheController> controllerKey = DefaultCacheController.class;
        CacheControl annotation = cls.getAnnotation(CacheControl.class);
        if(annotation != null) {
           controllerKey = annotation.controller();
        }

        return getController(controllerKey);
    }

    /**
     * Creates the controller on first request and caches it, so later calls for the same class
     * return that same instance.
     */
    public <T extends CacheController> T getController(Class<T> type) {
        CacheController controller = controllers.get(type);
        if(controller == null) {
            controller = instantiateController(type);
            controllers.put(type, controller);
        }
        return (T) controller;
    }

    /**
     * Needs an accessible no-argument constructor; failures surface as a RuntimeException that
     * wraps the reflective error.
     */
    private CacheController instantiateController(Class<? extends CacheController> type) {
        try {
            return type.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

}
