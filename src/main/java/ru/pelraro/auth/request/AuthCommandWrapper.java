package ru.pelraro.auth.request;

import android.content.Context;

/**
 * A sign-in request around one {@link AuthServerCommand}.
 */
public class AuthCommandWrapper<C extends AuthServerCommand> extends CommandWrapper<C> {

    public AuthCommandWrapper(Context context, C command) {
        super(context, command);
    }
}
