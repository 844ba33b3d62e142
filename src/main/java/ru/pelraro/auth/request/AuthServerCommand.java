package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.ApiSettings;

/**
 * An own auth service command with params of any shape.
 */
public abstract class AuthServerCommand extends BaseAuthCommand<Object, Object> {

    protected AuthServerCommand(Context context, Object params, ApiSettings apiSettings) {
        super(context, params, apiSettings);
    }
}
