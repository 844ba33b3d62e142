/*
 * Implements CommandExecutor without priorities: single commands go to the RequestArbitor obtained
 * from the application context, and composites run on the calling thread.
 */
package ru.pelraro.mailbox.serverapi.request;

import android.content.Context;

import java.util.concurrent.Future;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CompositeCommand;

/**
 * Submits commands to the shared request arbitor and runs composite commands directly.
 */
public class DirectCommandExecutor implements CommandExecutor {

    private final Context context;

    public DirectCommandExecutor(Context context) {
        // The application context is kept so this executor does not hold on to an activity or
        // other short-lived context passed in.
        this.context = context.getApplicationContext();
    }

    @Override
    public <T> Future<T> submit(BaseCommand<?, T> command) {
        return RequestArbitor.from(context).submit(command);
    }

    @Override
    public Object execute(CompositeCommand command) {
        // Unlike PrioritizedCommandExecutor, no executor is set on the composite before it runs.
        return command.execute();
    }
}
