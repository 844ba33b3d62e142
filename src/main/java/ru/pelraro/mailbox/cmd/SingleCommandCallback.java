/*
 * Receives each child's result as BatchCommand records that child's completion.
 */
package ru.pelraro.mailbox.cmd;

public interface SingleCommandCallback {
	<T> void onSingleComplete(BaseCommand<?, T> command, T result);
}
