/*
 * Supplies the draft builders for a SendParamsFactory: editing yields a
 * DraftEditSendMailParameters builder and sending yields a DraftSendMailParameters builder, and
 * the base factory then sets the shared listener and message id on each.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.cmd.ProgressObserver;

public class DraftSendParamsFactory<T> extends SendParamsFactory<T> {

    public DraftSendParamsFactory(ProgressObserver<T> progressListener, String sendingModeMessageId) {
        super(progressListener, sendingModeMessageId);
    }

    @Override
    public SendMailParameters.Builder<T> createEditBuilder() {
        return new DraftEditSendMailParameters.DraftEditParametersBuilder();
    }

    @Override
    public SendMailParameters.Builder<T> createSendBuilder() {
        return new DraftSendMailParameters.DraftParametersBuilder();
    }
}
