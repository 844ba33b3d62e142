/*
 * Runs a set of child commands at the same time and blocks until each one reports, then returns a
 * map from each child to its result or status. Each child is wrapped in a SimultaneousCommandTask,
 * which is submitted to the shared static executor and reports back through completeCommand. A
 * CountDownLatch sized to the number of distinct children is counted down once per child, either
 * when it completes or when it is skipped because the batch is already cancelled. Cancellation
 * runs under the batch lock and reaches each submitted task only through the cancelGate, so a
 * task's cancel throws if it is called any other way.
 */
package ru.pelraro.mailbox.cmd;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Executes multiple commands concurrently.<br>
 * This command is completed as soon as all its children are completed. Devs should pay
 * attention on thread-safety.<br>
 * Command is cancellable: all children are cancelled too.<br>
 */
@LogConfig(logLevel = Level.W, logTag = "SimultaneousCommandGroup")
public class BatchCommand extends BaseCommand<Map<BaseCommand<?, ?>, Object>, Object> {
    private static final Log LOG = Log.getLog(BatchCommand.class);
    /**
     * Volatile, so an executor swapped in by setCommandExecutor is seen by threads that submit
     * later.
     */
    private static volatile CommandExecutor commandExecutor = new SingleThreadCommandExecutor();

    private final Map<BaseCommand<?, ?>, CommandResultHolder> commandResults;
    private final CountDownLatch completionLatch;
    private final AtomicBoolean cancelGate = new AtomicBoolean(false);
    private SingleCommandCallback listener;

    public BatchCommand(BaseCommand<?, ?>... commands) {
        super(null);
        commandResults = new HashMap<BaseCommand<?, ?>, CommandResultHolder>();
        for (BaseCommand<?, ?> command : commands) {
            // Children are HashMap keys, so two equal commands collapse into one entry, and the
            // latch below counts entries rather than constructor arguments. Each entry starts with
            // a NOT_COMPLETED status.
            commandResults.put(command, new CommandResultHolder(new CommandStatus.NOT_COMPLETED()));
        }
        completionLatch = new CountDownLatch(commandResults.size());
    }

    public static void setCommandExecutor(CommandExecutor executor) {
        BatchCommand.commandExecutor = executor;
    }

    @Override
    protected Map<BaseCommand<?, ?>, Object> onExecute() {
        return executeAll();
    }

    protected Map<BaseCommand<?, ?>, Object> executeAll() {
        // The keys are copied under the lock so submission happens over a stable snapshot, even
        // while other threads lock the batch during cancel or completion.
        Set<BaseCommand<?, ?>> keys = new HashSet<BaseCommand<?, ?>>();
        synchronized (this) {
            keys.addAll(commandResults.keySet());
        }
        for (BaseCommand<?, ?> command : keys) {
            executeCommand(command);
        }
        try {
            // Blocks the executing thread until every child has counted down once.
            completionLatch.await();
        } catch (InterruptedException e) {
            // An interrupt ends the wait early, and results are collected as they stand, so
            // unfinished children still show NOT_COMPLETED.
            LOG.e(e.getMessage(), e);
        }
        return collectResults();
    }

    protected void executeCommand(BaseCommand<?, ?> command) {
        synchronized (this) {
            if (isCancelled()) {
                // A child skipped because of cancellation still counts down, otherwise executeAll
                // would wait forever. Its stored status stays NOT_COMPLETED.
                completionLatch.countDown();
            } else {
                SimultaneousCommandTask<?, ?> task = new SimultaneousCommandTask(command);
                commandResults.get(command).setTask(task);
                commandExecutor.submit(task);
            }
        }
    }

    private Map<BaseCommand<?, ?>, Object> collectResults() {
        Map<BaseCommand<?, ?>, Object> result = new HashMap<BaseCommand<?, ?>, Object>();
        synchronized (this) {
            for (Map.Entry<BaseCommand<?, ?>, CommandResultHolder> e : commandResults.entrySet()) {
                result.put(e.getKey(), e.getValue().value);
            }
        }
        return result;
    }

    private <T> void completeCommand(BaseCommand<?, T> command, T result) {
        synchronized (this) {
            // Once the batch is cancelled, a CANCELLED status is stored instead of the child's
            // result. The listener still receives the raw result, and it is called while the batch
            // lock is held.
            commandResults.get(command).setValue(isCancelled() ? new CommandStatus.CANCELLED() : result);
            completionLatch.countDown();
            if (listener != null) {
                listener.onSingleComplete(command, result);
            }
        }
    }

    public void setListener(SingleCommandCallback listener) {
        synchronized (this) {
            this.listener = listener;
        }
    }

    @Override
    public void cancel() {
        synchronized (this) {
            // The batch is marked cancelled before the children, so any child that completes
            // afterwards records CANCELLED, and executeCommand skips children that are not yet
            // submitted. Only children with a task, that is those already submitted, are cancelled
            // here.
            super.cancel();
            for (CommandResultHolder holder : commandResults.values()) {
                if (holder.task != null) {
                    runCommandTask(holder.task);
                }
            }
        }
    }

    /**
     * Opens the gate so SimultaneousCommandTask.cancel accepts the call, then closes it in
     * finally. If the gate is already open, the IllegalStateException is thrown and the finally
     * block closes the gate. A warning is logged only when the gate was already closed.
     */
    private void runCommandTask(SimultaneousCommandTask<?, ?> task) {
        try {
            if (cancelGate.compareAndSet(false, true)) {
                task.cancelSafely();
            } else {
                throw new IllegalStateException("Cancel gate not released");
            }
        } finally {
            if (!cancelGate.compareAndSet(true, false)) {
                LOG.w("Cancel gate already has been released");
            }
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized Map<BaseCommand<?, ?>, Object> getResults() {
        // Returns a read-only view of the map produced by onExecute, or an empty map before any
        // result exists.
        Map<BaseCommand<?, ?>, Object> map = (Map<BaseCommand<?, ?>, Object>) super.getResult();
        return map == null ? Collections.<BaseCommand<?, ?>, Object>emptyMap() : Collections.unmodifiableMap(map);
    }

    @Override
    public Object getResult() {
        return getResults();
    }

    @ExecutionPool(pool = "SIMULTANEOUS_CMD")
    private class SimultaneousCommandTask<P, V> extends BaseCommand<BaseCommand<P, V>, V> {
        private Future<V> future;

        SimultaneousCommandTask(BaseCommand<P, V> command) {
            super(command);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected V onExecute() {
            BaseCommand<P, V> command = (BaseCommand<P, V>) getParams();
            // Composite children are executed inline on this task's thread. Every other child is
            // submitted to the executor again and awaited.
            if (command instanceof CompositeCommand) {
                return command.execute();
            } else {
                try {
                    Future<V> future = (Future<V>) commandExecutor.submit(command);
                    // The future is kept under the task lock so cancel can interrupt the running
                    // child, and it is cleared once the child returns.
                    synchronized (this) {
                        this.future = future;
                    }
                    V result = future.get();
                    synchronized (this) {
                        this.future = null;
                    }
                    return result;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (CancellationException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }

        @Override
        protected void onDone() {
            // The batch lock is taken before the task lock, the same order the cancel path uses,
            // so the two paths cannot deadlock each other. A task already cancelled skips this
            // report because cancel has already made it.
            synchronized (BatchCommand.this) {
                synchronized (this) {
                    if (!isCancelled()) {
                        completeParent();
                    }
                }
            }
        }

        @Override
        public void cancel() {
            // Reachable only through runCommandTask, which opens cancelGate first. Calling it
            // directly throws IllegalStateException.
            if (cancelGate.get()) {
                synchronized (this) {
                    if (!isCancelled()) {
                        super.cancel();
                        if (future != null) {
                            future.cancel(true);
                        }
                        ((BaseCommand<?, ?>) getParams()).cancel();
                        completeParent();
                    }
                }
            } else {
                throw new IllegalStateException("You should cancel this command via doCancel() method call");
            }
        }

        private void completeParent() {
            // Reports this task's own result, the value onExecute returned, under the original
            // child as the key.
            BatchCommand.this.completeCommand((BaseCommand<P, V>) getParams(), super.getResult());
        }

        private void cancelSafely() {
            synchronized (this) {
                if (!isCancelled()) {
                    cancel();
                }
            }
        }

        @Override
        public boolean equals(Object o) {
            return this == o;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(this);
        }
    }

    private static class CommandResultHolder {
        /**
         * Holds either a NOT_COMPLETED or CANCELLED status or the child's actual result. The task
         * field stays null until the child is submitted.
         */
        private Object value;
        private SimultaneousCommandTask<?, ?> task;

        CommandResultHolder(Object value) {
            setValue(value);
        }

        void setValue(Object value) {
            this.value = value;
        }

        void setTask(SimultaneousCommandTask<?, ?> task) {
            this.task = task;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }
}
