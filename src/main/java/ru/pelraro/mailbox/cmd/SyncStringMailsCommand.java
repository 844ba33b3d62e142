/*
 * Runs a CheckNewThreads loader for String-typed load params in the SYNC pool. createRequest
 * delegates to createLoader, so a subclass that overrides createLoader changes the request this
 * command runs. duplicate and copy rebuild the command from its context, params and initiator.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;

@ExecutionPool(pool = "SYNC")
public class SyncStringMailsCommand extends ContentLoadCommand {
	public SyncStringMailsCommand(Context context, LoadMailsParams<String> params) {
		// This constructor always uses the standard request initiator.
		super(context, params, RequestInitiator.STANDARD);
	}

	public SyncStringMailsCommand(Context context, LoadMailsParams params, RequestInitiator initiator) {
		super(context, params, initiator);
	}

	protected CheckNewItemsBase<MailMessage, String, MailThread> createLoader(Context context, LoadMailsParams<String> params,
			                                                                           RequestInitiator initiator) {
		return new CheckNewThreads(context, params, initiator);
	}

	public ContentLoadCommand duplicate() {
		return new SyncStringMailsCommand(getContext(), (LoadMailsParams) getParams(), getInitiator());
	}
	
	@Override
	protected BaseLoadMailsCommand2 createRequest(Context context, LoadMailsParams params, RequestInitiator initiator) {
		return createLoader(context, params, initiator);
	}

    @Override
    public Object copy() {
        return duplicate();
    }
}
