package ru.pelraro.auth.request;

import ru.pelraro.mailbox.cmd.BaseCommand;

/**
 * Runs one sign-in request as an {@link AuthorizeRequestCommand}, so observers see the progress
 * steps while it waits; its result is the request's result.
 */
public class RequestCommand extends AuthorizeRequestCommand {

    public RequestCommand(BaseCommand<?, ?> request) {
        super(request);
    }

    public RequestCommand(ServerRequest<?, ?> request) {
        this((BaseCommand<?, ?>) request);
    }
}
