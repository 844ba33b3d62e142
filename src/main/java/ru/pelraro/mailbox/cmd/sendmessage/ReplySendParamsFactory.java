/*
 * Reply builders: DraftReplySendMailParameters when a reply is edited as a draft and
 * ReplySendMailParameters when it is sent, each then given the factory's listener and original
 * message id.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.cmd.ProgressObserver;

public class ReplySendParamsFactory<T> extends SendParamsFactory<T> {

    public ReplySendParamsFactory(ProgressObserver<T> progressListener, String sendingModeMessageId) {
        super(progressListener, sendingModeMessageId);
    }

    @Override
    public SendMailParameters.Builder<T> createEditBuilder() {
        return new DraftReplySendMailParameters.DraftReplyParametersBuilder();
    }

    @Override
    public SendMailParameters.Builder<T> createSendBuilder() {
        return new ReplySendMailParameters.ReplyParametersBuilder();
    }
}
