/*
 * Base of the per-mode parameter factories. It holds one progress listener and one sending-mode
 * message id, and each build call asks the subclass for a builder and sets both values on it.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.cmd.ProgressObserver;

public abstract class SendParamsFactory<T> {
    private final ProgressObserver<T> progressListener;
    private final String sendingModeMessageId;

    public SendParamsFactory(ProgressObserver<T> progressListener, String sendingModeMessageId) {
        this.progressListener = progressListener;
        this.sendingModeMessageId = sendingModeMessageId;
    }

    public abstract SendMailParameters.Builder<T> createEditBuilder();

    public abstract SendMailParameters.Builder<T> createSendBuilder();

    /**
     * The subclasses shown here return a new builder on each call, so several messages can be
     * filled from one factory without sharing builder state.
     */
    public SendMailParameters.Builder<T> buildEditParams() {
        return createEditBuilder().setProgressListener(getProgressListener()).setSendingModeMessageId(getMessageId());
    }

    public SendMailParameters.Builder<T> buildSendParams() {
        return createSendBuilder().setProgressListener(getProgressListener()).setSendingModeMessageId(getMessageId());
    }

    private ProgressObserver<T> getProgressListener() {
        return progressListener;
    }

    private String getMessageId() {
        return sendingModeMessageId;
    }
}
