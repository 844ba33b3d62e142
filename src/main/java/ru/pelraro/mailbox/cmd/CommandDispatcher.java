/*
 * Composite command that routes each executed command's result to registered handlers. submit ties
 * a handler to one command instance and queues that command; subscribe ties a handler to every
 * executed command of a class. All handlers share one ordered processor list guarded by the
 * dispatcher's lock. onExecuteCommand walks a snapshot of that list, and each handler can stop the
 * walk or submit and queue further commands through ChainControl.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.annotation.Nullable;

public class CommandDispatcher extends CompositeCommand {

    /**
     * Guarded by this dispatcher's monitor; dispatch iterates a copy, so handlers may register new
     * processors while a result is being dispatched.
     */
    private final LinkedList<Processor<?, ?>> processors = new LinkedList<>();

    public <C extends BaseCommand<?, R>, R> Subscription submit(C command, ResultHandler<C, R> handler) {
        InstanceProcessor<R, C> processor = new InstanceProcessor<>(command, handler);
        // The processor is inserted before the command is queued, under the same lock, so its
        // handler is already in the list when the command's result comes back.
        synchronized (this) {
            insertProcessor(processor);
            addCommand(command);
        }
        return new SubscriptionImpl(processor);
    }

    public <C extends BaseCommand<?, R>, R> Subscription subscribe(Class<? extends C> commandClass, ResultHandler<? super C, R> handler) {
        ClassProcessor<R, C> processor = new ClassProcessor<>(commandClass, handler);
        synchronized (this) {
            insertProcessor(processor);
        }
        return new SubscriptionImpl(processor);
    }

    private void insertProcessor(Processor<?, ?> newProcessor) {
        // Scans from the end and places the new processor right after the last one that precedes
        // it, or at the front if none does. With [class handler for BaseCommand], a submitted
        // FooCommand instance goes after it because BaseCommand is assignable from FooCommand.
        for (ListIterator<Processor<?, ?>> iterator = this.processors.listIterator(this.processors.size()); iterator.hasPrevious(); ) {
            if (iterator.previous().precedes(newProcessor)) {
                iterator.next();
                iterator.add(newProcessor);
                return;
            }
        }
        this.processors.addFirst(newProcessor);
    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        // A fresh control for each executed command, so a stop from one handler only ends dispatch
        // of this one result.
        ChainControlImpl chainControl = new ChainControlImpl();
        // Snapshot taken under the lock; processors added during dispatch, for example through
        // ChainControl.submit, only see later results.
        List<Processor<?, ?>> processors = copyProcessors();
        for (Processor<?, ?> processor : processors) {
            processor.dispatch(command, result, chainControl);
            if (chainControl.isStopped()) {
                break;
            }
        }
        return result;
    }

    @NonNull
    private synchronized List<Processor<?, ?>> copyProcessors() {
        return new ArrayList<>(this.processors);
    }

    private static class ClassProcessor<R, C extends BaseCommand<?, R>> extends Processor<C, R> {
        private Class<? extends BaseCommand<?, R>> commandClass;

        protected ClassProcessor(Class<? extends BaseCommand<?, R>> commandClass, ResultHandler<? super C, ? super R> handler) {
            super(handler);
            this.commandClass = commandClass;
        }

        @Override
        public <T> void dispatch(BaseCommand<?, T> executed, T result, ChainControl control) {
            if (commandClass.isInstance(executed)) {
                // Unchecked casts: isInstance guarantees the command type, and the result is cast
                // to the handler's result type.
                getHandler().onResult(control, (C) executed, (R) result);
            }
        }

        @Override
        public Class<? extends BaseCommand> getTargetClass() {
            return commandClass;
        }

        @Override
        public int getPriority() {
            // Higher than an instance processor's 0, so for the same target class a class
            // subscription is ordered before instance handlers.
            return 1;
        }

        @Override
        public String toString() {
            return "Class processor " + commandClass.getSimpleName() + " by " + getHandler().getClass().getSimpleName();
        }
    }

    private static class InstanceProcessor<R, C extends BaseCommand<?, R>> extends Processor<C, R> {
        private C command;

        protected InstanceProcessor(C command, ResultHandler<? super C, ? super R> handler) {
            super(handler);
            this.command = command;
        }

        @Override
        public <T> void dispatch(BaseCommand<?, T> executed, T result, ChainControl control) {
            if (executed == command) {
                getHandler().onResult(control, command, (R) result);
            }
        }

        @Override
        public Class<? extends BaseCommand> getTargetClass() {
            // Uses the command's runtime class, so ordering against class subscriptions follows
            // its exact type.
            return this.command.getClass();
        }

        @Override
        public int getPriority() {
            return 0;
        }
    }

    private abstract static class Processor<C extends BaseCommand<?, R>, R> {
        private final ResultHandler<? super C, ? super R> handler;

        protected Processor(ResultHandler<? super C, ? super R> handler) {
            this.handler = handler;
        }

        protected ResultHandler<? super C, ? super R> getHandler() {
            return handler;
        }

        /**
         * For the same target class, ties go to the existing processor, so equal-priority
         * processors keep insertion order; otherwise it precedes when its target is a supertype of
         * the other's.
         */
        public boolean precedes(Processor<?, ?> other) {
            if (getTargetClass().equals(other.getTargetClass())) {
                return getPriority() >= other.getPriority();
            }
            return getTargetClass().isAssignableFrom(other.getTargetClass());
        }

        public abstract Class<? extends BaseCommand> getTargetClass();

        public abstract <T> void dispatch(BaseCommand<?, T> executed, T result, ChainControl control);

        public abstract int getPriority();
    }

    private class ChainControlImpl implements ChainControl {

        private boolean stopped;

        @Override
        public <C extends BaseCommand<?, R>, R> Subscription submit(C command, ResultHandler<C, R> commandCallback) {
            return CommandDispatcher.this.submit(command, commandCallback);
        }

        @Override
        public void enqueue(BaseCommand<?, ?> baseCommand) {
            CommandDispatcher.this.addCommand(baseCommand);
        }

        @Override
        public synchronized void stop() {
            // Checked after each handler in onExecuteCommand; once set, the remaining processors
            // for this result are skipped.
            this.stopped = true;
        }

        public synchronized boolean isStopped() {
            return stopped;
        }
    }

    public interface ResultHandler<C extends BaseCommand<?, ? extends R>, R> {
        void onResult(ChainControl control, C command, R result);
    }

    public interface ChainControl {

        <C extends BaseCommand<?, R>, R> Subscription submit(C command, ResultHandler<C, R> commandCallback);

        void stop();

        void enqueue(BaseCommand<?, ?> nextCommand);
    }

    public interface Subscription {
    }

    private class SubscriptionImpl implements Subscription {
        private final Processor<?, ?> processor;

        public SubscriptionImpl(Processor<?, ?> processor) {
            this.processor = processor;
        }
    }
}
