package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.mailbox.cmd.BaseCommand;

/**
 * A sign-in request to the own auth service around one auth command.
 */
public class BaseAuthRequest<C extends BaseCommand<?, ?>> extends CommandWrapper<C> {

    public BaseAuthRequest(Context context, C command) {
        super(context, command);
    }
}
