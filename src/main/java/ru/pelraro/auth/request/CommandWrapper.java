package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.mailbox.cmd.BaseCommand;

/**
 * A {@link RequestCommand} around one command of a known type, with the application context.
 */
public class CommandWrapper<C extends BaseCommand<?, ?>> extends RequestCommand {

    private final Context mAppContext;
    private final C mCommand;

    public CommandWrapper(Context context, C command) {
        super((BaseCommand<?, ?>) command);
        mAppContext = context.getApplicationContext();
        mCommand = command;
    }

    public C getCommand() {
        return mCommand;
    }

    protected Context getAppContext() {
        return mAppContext;
    }
}
