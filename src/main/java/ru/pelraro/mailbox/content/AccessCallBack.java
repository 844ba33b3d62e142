package ru.pelraro.mailbox.content;

import java.io.Serializable;

/**
 * Told the outcome of an access attempt that was held back: access granted after the problem was
 * resolved, access denied, or the attempt cancelled by the user.
 */
public interface AccessCallBack extends Serializable {

    /**
     * Called when the user gave up resolving the access problem.
     *
     * @return true when the cancellation was handled
     */
    boolean onCancelled();

    /**
     * Called when access is refused and resolving it has started.
     */
    void onAccessDenied();

    /**
     * Called when access is granted after the problem was resolved; the action is expected to
     * run again.
     */
    void onAccessed();
}
