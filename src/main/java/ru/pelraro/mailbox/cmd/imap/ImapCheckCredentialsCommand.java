/*
 * Checks a set of IMAP credentials by reacting to each sub-command result in the authorize chain.
 * A successful ImapLoginCommand2 queues an ImapLoginCommand built from the account data it
 * returned and the stored credentials. The outcome of that login becomes an OK or ERROR status
 * carrying a result key.
 */
package ru.pelraro.mailbox.cmd.imap;

import javax.annotation.Nullable;

import ru.pelraro.auth.request.AuthorizeRequestCommand;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class ImapCheckCredentialsCommand extends AuthorizeRequestCommand {

	private FixedAuthInfo credentials;

	public ImapCheckCredentialsCommand(FixedAuthInfo credentials, BaseCommand<?, ?>... waitList) {
		super(waitList);
		this.credentials = credentials;
	}

	@Nullable
	@Override
	protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
		T result = super.onExecuteCommand(command);
		if(command instanceof ImapLoginCommand2) {
			if(result instanceof CommandStatus.OK) {
				addCommand(new ImapLoginCommand((ImapAccountCredentials) ((CommandStatus<?>) ((ImapLoginCommand2) command).getResult()).getData(), credentials));
			} else {
				// Any non-OK result from the first step ends the check as invalid credentials, and
				// the second login is never queued.
				setResult(new CommandStatus.ERROR<>("check_result_invalid_credentials"));
			}
		} else if(command instanceof ImapLoginCommand) {
			if(result instanceof CommandStatus.OK) {
				setResult(new CommandStatus.OK<>("check_result_ok"));
			} else if(result instanceof CommandStatus.NO_AUTH) {
				// Only NO_AUTH counts as bad credentials here; every other non-OK status becomes
				// the generic error key.
				setResult(new CommandStatus.ERROR<>("check_result_invalid_credentials"));
			} else {
				setResult(new CommandStatus.ERROR<>("check_result_error"));
			}
		}
		return result;
	}
}
