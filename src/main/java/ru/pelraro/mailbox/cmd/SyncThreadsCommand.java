/*
 * Runs a CheckNewFolders loader for Long-typed load params in the SYNC pool, logging at debug
 * level under its own tag. createRequest goes through createLoader, and duplicate and copy rebuild
 * the command from its context, params and initiator. The onExecute, setResult and cancel
 * overrides pass straight to the base class.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SyncThreadsCommand")
@ExecutionPool(pool = "SYNC")
public class SyncThreadsCommand extends ContentLoadCommand {

	public SyncThreadsCommand(Context context, LoadMailsParams<Long> params) {
		super(context, params, RequestInitiator.STANDARD);
	}

	public SyncThreadsCommand(Context context, LoadMailsParams params, RequestInitiator initiator) {
		super(context, params, initiator);
	}

	protected CheckNewItemsBase<MailThread, Long, MailBoxFolder> createLoader(Context context, LoadMailsParams<Long> params,
			                                                                           RequestInitiator initiator) {
		// createRequest reaches this loader through createLoader, so overriding createLoader in a
		// subclass changes which request is built.
		return new CheckNewFolders(context, params, initiator);
	}

	public ContentLoadCommand duplicate() {
		return new SyncThreadsCommand(getContext(), (LoadMailsParams) getParams(), getInitiator());
	}

	@Override
	protected BaseLoadMailsCommand2 createRequest(Context context, LoadMailsParams params,
			                                                                                RequestInitiator initiator) {
		return createLoader(context, params, initiator);
	}

    @Override
    public Object copy() {
        return duplicate();
    }

    @Override
    protected CommandStatus<?> onExecute() {
        return super.onExecute();
    }

    @Override
    protected synchronized void setResult(CommandStatus status) {
        super.setResult(status);
    }

    @Override
    public void cancel() {
        // Only delegates, so cancelling behaves exactly as in ContentLoadCommand.
        super.cancel();
    }
}
