/*
 * Builders for forwarding: sending uses a ForwardSendMailParameters builder, while editing uses
 * the DraftNewEditSendMailParameters builder rather than a forward-specific one, and the base
 * factory then sets the listener and message id on both.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.cmd.ProgressObserver;

public class ForwardSendParamsFactory<T> extends SendParamsFactory<T> {

    public ForwardSendParamsFactory(ProgressObserver<T> progressListener, String sendingModeMessageId) {
        super(progressListener, sendingModeMessageId);
    }

    @Override
    public SendMailParameters.Builder<T> createEditBuilder() {
        return new DraftNewEditSendMailParameters.DraftNewEditParametersBuilder();
    }

    @Override
    public SendMailParameters.Builder<T> createSendBuilder() {
        return new ForwardSendMailParameters.ForwardParametersBuilder();
    }
}
