/*
 * Runs a group of commands while reporting progress steps to registered observers. When a result
 * is awaited, it announces the current step and waits up to that step's timeout; on timeout it
 * moves to the next step and waits again, repeating until the future completes or the step becomes
 * null, after which it falls back to the parent's untimed wait. The reached step is kept in a
 * field, so a later wait resumes from it rather than from CONNECTING. Failure or cancellation
 * records an error status and clears the queued commands.
 */
package ru.pelraro.auth.request;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.ProgressObservable;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class AuthorizeRequestCommand extends CompositeCommand implements ProgressObservable<ProgressStep> {

    /**
     * Starts at CONNECTING and only moves forward, on each timeout; it is never reset, so it
     * carries over between waits.
     */
    private ProgressStep mCurrentStep = ProgressStep.CONNECTING;
    /**
     * A copy-on-write list lets observers be added or removed while a notification loop runs; that
     * loop iterates over a snapshot, so changes apply to the next notification.
     */
    private final CopyOnWriteArrayList<ProgressObserver<ProgressStep>> mProgressObservers = new CopyOnWriteArrayList<ProgressObserver<ProgressStep>>();

    public AuthorizeRequestCommand() {
    }

    /**
     * Commands are added in the order given; an empty argument list leaves the group as the
     * no-argument constructor does.
     */
    public AuthorizeRequestCommand(ru.pelraro.mailbox.cmd.BaseCommand<?, ?>... commands) {
        this();
        for (ru.pelraro.mailbox.cmd.BaseCommand<?, ?> command : commands) {
            addCommand(command);
        }
    }

    @Override
    public void addObserver(ProgressObserver<ProgressStep> observer) {
        mProgressObservers.add(observer);
    }

    public void addObservers(Collection<ProgressObserver<ProgressStep>> observers) {
        for (ProgressObserver<ProgressStep> progressObserver : observers) {
            addObserver(progressObserver);
        }
    }

    @Override
    public void removeObserver(ProgressObserver<ProgressStep> observer) {
        mProgressObservers.remove(observer);
    }

    @Override
    public List<ProgressObserver<ProgressStep>> getObservers() {
        // Returns the live list itself, so changes made by a caller change who gets notified.
        return mProgressObservers;
    }

    @Override
    public void notifyObservers(ProgressStep progress) {
        for (ProgressObserver<ProgressStep> mProgressObserver : mProgressObservers) {
            // The list accepts null elements, so a null added through addObserver is skipped here
            // instead of failing the loop.
            if (mProgressObserver != null) {
                mProgressObserver.updateProgress(progress);
            }
        }
    }

    @Nullable
    @Override
    protected <T> T getResultFromFuture(Future<T> future) {
        T result = null;
        try {
            result = getResultFromAuthorizeRequest(future, mCurrentStep);
            // On success the value is stored as this command's result as well as returned.
            setResult(result);
        } catch (InterruptedException | ExecutionException e) {
            // Interruption and execution failure both become an ERROR status wrapping the
            // exception; result stays null.
            setErrorResult(new CommandStatus.ERROR<>(e), e);
        } catch (CancellationException e) {
            setErrorResult(new CommandStatus.CANCELLED<>(), e);
        }
        return result;
    }

    @Nullable
    private <T> T getResultFromAuthorizeRequest(Future<T> task, @Nullable ProgressStep progressStep) throws ExecutionException, InterruptedException {
        T result;
        try {
            if (progressStep == null) {
                result = super.getResultFromFuture(task);
            } else {
                notifyObservers(progressStep);
                result = task.get(progressStep.getTimeout(), TimeUnit.SECONDS);
            }
        } catch (TimeoutException e) {
            // the step timed out: move on to the next progress step and keep waiting
            mCurrentStep = progressStep.getNextStep();
            // Recursion depth equals the number of steps that time out; for example, if CONNECTING
            // times out and the next step then completes, the observers see both steps in order.
            result = getResultFromAuthorizeRequest(task, mCurrentStep);
        }
        return result;
    }

    private void setErrorResult(CommandStatus<?> errorResult, Exception exception) {
        // Prints the trace, stores the error status as the result, then removes all commands from
        // the group.
        exception.printStackTrace();
        setResult(errorResult);
        removeAllCommands();
    }
}
