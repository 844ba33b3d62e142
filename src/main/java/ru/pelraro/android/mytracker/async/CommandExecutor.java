/*
 * Runs asynchronous commands on one shared worker thread. Callers get the single process-wide
 * instance and either start a command without waiting or submit it to get a Future for its
 * completion.
 */
package ru.pelraro.android.mytracker.async;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import ru.pelraro.android.mytracker.async.commands.AsyncCommand;

/**
 * Command executor - wrapper for thread queue (1 worker thread)
 */
public class CommandExecutor {
    private static final CommandExecutor instance = new CommandExecutor();
    /**
     * A single worker means commands run in submission order and never overlap one another.
     */
    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    
    public static CommandExecutor getInstance() {
        return instance;
    }
    
    public void execute(AsyncCommand command) {
        executor.execute(command);
    }
    
    public Future<?> submit(AsyncCommand command) {
        return executor.submit(command);
    }
}
