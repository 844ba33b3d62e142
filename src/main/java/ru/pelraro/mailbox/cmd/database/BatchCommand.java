/*
 * Runs a group of DAO commands as one composite command. It keeps the latest non-null command
 * result as its own result and remembers the class of the last command executed.
 */
package ru.pelraro.mailbox.cmd.database;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CompositeCommand;

public class BatchCommand extends CompositeCommand {

	private Class<?> lastCommandClass;

	@Override
	protected synchronized void setResult(Object aResult) {
		if(aResult != null)
			super.setResult(aResult);
	}

	@Nullable
	@Override
	protected <T> T onExecuteCommand(BaseCommand<?, T> aCommand) {
		final T result = super.onExecuteCommand(aCommand);
		setResult(result);
		lastCommandClass = aCommand.getClass();
		return result;
	}

	/**
	 * Commands are added in argument order.
	 */
	public static CompositeCommand createBatch(AbstractDaoCommand<?, ?, ?>... aCommands) {
		CompositeCommand compositeCommand = new BatchCommand();
		for (AbstractDaoCommand<?, ?, ?> command : aCommands)
			compositeCommand.addCommand(command);
		return compositeCommand;
	}

	public Class<?> getLastCommandClass() {
		return lastCommandClass;
	}
}
