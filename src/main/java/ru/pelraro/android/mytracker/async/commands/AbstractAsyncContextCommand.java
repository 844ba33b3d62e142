package ru.pelraro.android.mytracker.async.commands;

import android.content.Context;

/**
 * An asynchronous command that works with the application context.
 */
public abstract class AbstractAsyncContextCommand extends AbstractAsyncCommand {
    protected final Context context;

    public AbstractAsyncContextCommand(Context context) {
        this.context = context.getApplicationContext();
    }
}
