package ru.pelraro.mailbox.cmd;

import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.annotation.Nullable;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Runs a queue of sub-commands one after another on the calling thread. Each sub-command is
 * handed to {@link #onExecuteCommand}, where subclasses read its result and may queue further
 * commands, drop the rest or set the composite's result; the queue runs until it is empty or
 * the composite is cancelled. A nested composite runs inline through its executor; any other
 * command is submitted to the executor, so it runs on the pool its {@link ExecutionPool} names,
 * and the composite waits for its result.
 */
@LogConfig(logLevel = Level.D, logTag = "CompositeCommand")
public abstract class CompositeCommand extends BaseCommand<Object, Object> {

    private static final Log LOG = Log.getLog(CompositeCommand.class);

    private static volatile CommandExecutor sDefaultExecutor;

    private final LinkedList<BaseCommand<?, ?>> mCommands = new LinkedList<BaseCommand<?, ?>>();

    private BaseCommand<?, ?> mCurrentCommand;

    private CommandExecutor mExecutor;

    public CompositeCommand() {
        super(null);
    }

    /**
     * The executor that composites without one of their own use; the application sets one that
     * submits to the RequestArbitor. Until then sub-commands run on the calling thread.
     */
    public static void setDefaultExecutor(CommandExecutor executor) {
        sDefaultExecutor = executor;
    }

    public synchronized void setExecutor(CommandExecutor executor) {
        mExecutor = executor;
    }

    public synchronized CommandExecutor getExecutor() {
        if (mExecutor != null) {
            return mExecutor;
        }
        CommandExecutor executor = sDefaultExecutor;
        return executor != null ? executor : InlineExecutor.INSTANCE;
    }

    public synchronized void addCommand(BaseCommand<?, ?> command) {
        mCommands.addLast(command);
    }

    public synchronized void addCommandAtFront(BaseCommand<?, ?> command) {
        mCommands.addFirst(command);
    }

    /**
     * Drops every queued command; the command running now finishes.
     */
    public synchronized void removeAllCommands() {
        mCommands.clear();
    }

    public synchronized BaseCommand<?, ?> getCurrentCommand() {
        return mCurrentCommand;
    }

    /**
     * Whether commands are still queued after the one running now.
     */
    public synchronized boolean hasMoreCommands() {
        return !mCommands.isEmpty();
    }

    private synchronized BaseCommand<?, ?> nextCommand() {
        mCurrentCommand = isCancelled() ? null : mCommands.pollFirst();
        return mCurrentCommand;
    }

    @Override
    protected Object onExecute() {
        BaseCommand<?, ?> command;
        while ((command = nextCommand()) != null) {
            onExecuteCommand(command);
        }
        return getResult();
    }

    /**
     * Runs one sub-command and returns its result; null when it failed with an exception or was
     * cancelled.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        CommandExecutor executor = getExecutor();
        if (command instanceof CompositeCommand) {
            return (T) executor.execute((CompositeCommand) command);
        }
        return getResultFromFuture(executor.submit(command));
    }

    /**
     * Waits for a submitted sub-command; null when it failed with an exception, was cancelled or
     * the wait was interrupted.
     */
    @Nullable
    protected <T> T getResultFromFuture(Future<T> future) {
        try {
            return future.get();
        } catch (InterruptedException e) {
            LOG.w("Interrupted while waiting for a command", e);
            future.cancel(true);
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            LOG.e("Command failed", e);
        } catch (CancellationException e) {
            LOG.d("Command cancelled");
        }
        return null;
    }

    /**
     * A composite carries no params, so two composites of one class are still different requests
     * (the arbitor must not join one to the other): identity, as AsyncCommand2.
     */
    @Override
    public int hashCode() {
        return superHashCode();
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    /**
     * Stops the queue and cancels the command that is running.
     */
    @Override
    public void cancel() {
        BaseCommand<?, ?> current;
        synchronized (this) {
            super.cancel();
            current = mCurrentCommand;
        }
        if (current != null) {
            current.cancel();
        }
    }

    /**
     * Runs each command on the calling thread.
     */
    private static class InlineExecutor implements CommandExecutor {
        static final InlineExecutor INSTANCE = new InlineExecutor();

        @Override
        public Object execute(CompositeCommand command) {
            return command.execute();
        }

        @Override
        public <T> Future<T> submit(final BaseCommand<?, T> command) {
            FutureTask<T> task = new FutureTask<T>(new Callable<T>() {
                @Override
                public T call() {
                    return command.execute();
                }
            });
            task.run();
            return task;
        }
    }
}
