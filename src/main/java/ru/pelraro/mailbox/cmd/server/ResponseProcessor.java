/*
 * Pairs one response with the delegate that should receive it. Subclasses implement process(),
 * which picks the delegate callback that produces the CommandStatus.
 */
package ru.pelraro.mailbox.cmd.server;

public abstract class ResponseProcessor {
    private final NetworkCommand.Response mResponse;
    private final NetworkCommand.ResponseDelegate mDelegate;

    public ResponseProcessor(NetworkCommand.Response response, NetworkCommand.ResponseDelegate delegate) {
        mResponse = response;
        mDelegate = delegate;
    }

    protected NetworkCommand.Response getResponse() {
        return mResponse;
    }

    protected NetworkCommand.ResponseDelegate getDelegate() {
        return mDelegate;
    }

    public abstract CommandStatus<?> process();
}
