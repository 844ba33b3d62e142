/*
 * Listens to every command in the chain and keeps the latest CommandStatus as its own result. It
 * stops the chain after a non-OK status or once the reporting command is cancelled.
 */
package ru.pelraro.mailbox.cmd;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class ResultCommand extends CommandDispatcher {

	public ResultCommand() {
		Class<BaseCommand> commandClass = BaseCommand.class;
		subscribe(commandClass, new ResultListener());
	}

	protected class ResultListener implements ResultHandler {

		@Override
		public void onResult(ChainControl control, BaseCommand owner, Object result) {
			if (result instanceof CommandStatus) {
				setResult(result);
				if (!(result instanceof CommandStatus.OK) || owner.isCancelled()) {
					control.stop();
				}
			} else if (owner.isCancelled()) {
				control.stop();
			}
		}
	}

}
