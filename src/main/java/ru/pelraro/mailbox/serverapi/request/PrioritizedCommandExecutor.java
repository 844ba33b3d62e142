/*
 * Executes commands at one fixed Priority. Single commands are submitted to the context's
 * RequestArbitor with that priority. Composite commands get this executor set on them and then run
 * on the calling thread.
 */
package ru.pelraro.mailbox.serverapi.request;

import android.content.Context;

import java.util.concurrent.Future;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.util.Priority;

class PrioritizedCommandExecutor implements CommandExecutor {

    private final Priority priority;
    private final Context context;

    public PrioritizedCommandExecutor(Priority priority, Context context) {
        this.priority = priority;
        // Unlike DirectCommandExecutor, the context is stored as passed, not narrowed to the
        // application context.
        this.context = context;
    }

    @Override
    public <T> Future<T> submit(BaseCommand<?, T> command) {
        return RequestArbitor.from(context).submit(command, priority);
    }

    @Override
    public Object execute(CompositeCommand command) {
        // Set before execute so the composite already holds this prioritized executor while it
        // runs.
        command.setExecutor(this);
        return command.execute();
    }
}
