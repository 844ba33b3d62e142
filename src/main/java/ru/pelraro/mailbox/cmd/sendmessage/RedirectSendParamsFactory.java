/*
 * Redirects have no draft form, so only sending builds parameters, using a RedirectParams builder;
 * createEditBuilder, and through it the base factory's buildEditParams, throws
 * UnsupportedOperationException.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.cmd.ProgressObserver;

public class RedirectSendParamsFactory<T> extends SendParamsFactory<T> {

    public RedirectSendParamsFactory(ProgressObserver<T> progressListener, String sendingModeMessageId) {
        super(progressListener, sendingModeMessageId);
    }

    @Override
    public SendMailParameters.Builder<T> createEditBuilder() {
        throw new UnsupportedOperationException("Draft is not supported for redirect");
    }

    @Override
    public SendMailParameters.Builder<T> createSendBuilder() {
        return new RedirectParams.RedirectParametersBuilder();
    }
}
