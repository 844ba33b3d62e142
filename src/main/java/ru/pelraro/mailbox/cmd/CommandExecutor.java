/*
 * Runs composite commands synchronously and submits single commands, returning a future.
 */
package ru.pelraro.mailbox.cmd;

import java.util.concurrent.Future;

public interface CommandExecutor {
	Object execute(CompositeCommand command);
	
	<T> Future<T> submit(BaseCommand<?, T> command);
}
