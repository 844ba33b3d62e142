package ru.pelraro.auth.request;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * A network request of the sign-in flow whose status, once it ran, is read from
 * {@link #getResult()}; its OK data is of type T.
 */
public interface ServerRequest<P, T> {

    CommandStatus<?> getResult();
}
