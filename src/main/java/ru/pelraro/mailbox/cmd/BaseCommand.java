/*
 * Base for commands that take a params object and produce one result. execute runs onExecute,
 * stores the value, calls the onDone hook and returns the value. If the command was cancelled
 * beforehand, execute returns null and stores nothing. The cancel flag and the stored result are
 * read and written under the instance lock, so another thread can cancel the command or read its
 * result. Two commands are equal when they share a concrete class and have equal params.
 */
package ru.pelraro.mailbox.cmd;

import java.lang.annotation.Annotation;

import ru.pelraro.util.log.Log;

public abstract class BaseCommand<P, V> implements Cancelable {
    
    private static final Log LOG = Log.getLog(BaseCommand.class);
    
    private V mResult;

    private boolean mCancelled = false;
    
    private final P mParams;

    public BaseCommand(P params) {
        mParams = params;
    }
    
    public final V execute() {
        // Cancellation is checked once, before onExecute; cancelling while onExecute runs does not
        // stop it, and its result is still stored and returned.
        if (!isCancelled()) {
            setResult(onExecute());
            onDone();
            return mResult;
        }

        return null;
    }

    protected abstract V onExecute();

    public synchronized V getResult() {
        return mResult;
    }

    protected synchronized void setResult(V result) {
        mResult = result;
    }
    
    protected void onDone() {
    }

    @Override
    public void cancel() {
        synchronized(this) {
            mCancelled = true;
            LOG.d(this + " Cancelled");
            // The Throwable is logged only to capture the stack trace of the caller that
            // cancelled.
            LOG.v("Cancel", new Throwable());
        }
    }
    
    public boolean isCancelled() {
        synchronized(this) {
            return mCancelled;
        }
    }
    
    public P getParams() {
        return mParams;
    }

    protected  int superHashCode() {
        return super.hashCode();
    }

    @Override
    public int hashCode() {
        int result = getClass().hashCode();
        // Example: with params hashing to 7 the result is 31 * classHash + 7; null params
        // contribute 0.
        result = 31 * result + (mParams != null ? mParams.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BaseCommand that = (BaseCommand) o;

        return !(mParams != null ? !mParams.equals(that.getParams()) : that.getParams() != null);

    }

    public ExecutionPool getExecutionPool() {
        // Reads the annotation from the runtime subclass; the result is null when that class
        // carries no ExecutionPool annotation.
        Annotation annotation = getClass().getAnnotation(ExecutionPool.class);
        return (ExecutionPool) annotation;
    }
}
