package ru.pelraro.mailbox.content;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import java.io.Serializable;

import javax.annotation.CheckForNull;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CommandCompleteListener2;
import ru.pelraro.mailbox.cmd.SingleCommandCallback;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Command complete listener that implements {@link Detachable} interface
 */
@LogConfig(logLevel = Level.D, logTag = "DetachableCompleteListener")
public abstract class DetachableCompleteListener<T extends Fragment> implements Serializable, CommandCompleteListener2, SingleCommandCallback, Detachable<T> {

    private static final long serialVersionUID = 5053442108203105419L;

    /**
     * Transient, so after deserialization no fragment is attached and callbacks are dropped until
     * onAttach is called.
     */
    private transient T mFragment;

    public DetachableCompleteListener(T listener) {
        this.mFragment = listener;
    }

    public abstract void onComplete(T listener, BaseCommand cmd);

    /**
     * Does nothing by default; override it to get typed results from onSingleComplete.
     */
    public <Result> void onComplete(T listener, BaseCommand<?, Result> cmd, Result result) {
    }

    @Override
    public void onCommandComplete(BaseCommand cmd) {
        // Results that arrive while detached are silently dropped.
        if(mFragment != null) {
            onComplete(mFragment, cmd);
        }
    }

    @Override
    public <Result> void onSingleComplete(BaseCommand<?, Result> cmd, Result result) {
        if(mFragment != null) {
            onComplete(mFragment, cmd, result);
        }
    }
    
    @Override
    public void onDetach() {
    	mFragment = null;
    }

    @Override
    public void onAttach(T target) {
        // Attaching the same fragment again is allowed; a different one is only accepted after
        // onDetach.
        if(mFragment != null && mFragment != target) {
            throw new IllegalArgumentException(
                    String.format(
                            "Previous fragment (%s) hasn't been detached from %s! " +
                                    "Research why it happens (new fragment is %s)",
                            getDebugInfo(mFragment),
                            this,
                            getDebugInfo(target)
                    )
            );
        }
        mFragment = target;
    }

    private String getDebugInfo(T fragment) {
        return fragment.toString() + " isAdded=" + fragment.isAdded() + " isDetached=" +
                fragment.isDetached() + " isResumed=" + fragment.isResumed() + " activity=" +
                fragment.getActivity();
    }

    /**
     * Get attached fragment instance if any. Be aware of returned result. It can be null.
     */
    @CheckForNull
    public T getFragment() {
        return mFragment;
    }

    /**
     *
     * Get attached fragment instance.
     *
     * @throws NullPointerException fragment is not attached or been detached.
     * @return non-null reference to {@link #getFragment} instance
     */
    public T getFragmentOrThrow() {
        if(mFragment == null) {
            throw createAccessNullPointerException("getFragmentOrThrow()");
        }
        return mFragment;
    }

    /**
     * Produce NPE in {@link #getFragmentOrThrow()} and {@link #getAppContextOrThrow()}
     */
    @NonNull
    protected NullPointerException createAccessNullPointerException(String methodName) {
        // Message for access outside access(), where the fragment or context may be absent.
        return new NullPointerException(String.format("Calling %s when listener is not attached. Such " +
                "call is valid ONLY in access() method. Otherwise, presence of requested data is not guaranteed.", methodName));
    }

    /**
     * Helper method to get Application-wide context.
     * If return value is null, be sure to not use it anymore.
     *
     * Context is invalid if:
     *  - fragment not attached
     *  - fragment's context not available
     */
    @CheckForNull
    protected Context getAppContext() {
        // Returns the application context, so the result is not tied to the fragment's lifecycle.
        if(mFragment != null && mFragment.getContext() != null) {
            return mFragment.getContext().getApplicationContext();
        }
        return null;
    }

    /**
     * Helper method to get not-null Application context.
     *
     * @throws NullPointerException context is invalid (see {@link #getAppContext()} description for details)
     */
    protected Context getAppContextOrThrow() {
        Context context = getAppContext();
        if(context == null) {
            throw createAccessNullPointerException("getAppContextOrThrow()");
        }
        return context;
    }
}
