/*
 * Runs mailbox searches in the SYNC execution pool. createRequest turns the given LoadMailsParams
 * into a SearchMailsCommand. duplicate and copy create a fresh command from the same context,
 * params and initiator.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.AppSettings;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;

@ExecutionPool(pool = "SYNC")
public class SyncSearchMailsCommand extends ContentLoadCommand {

	public SyncSearchMailsCommand(Context context, LoadMailsParams<MailboxSearch> params) {
		// This constructor always uses the standard request initiator.
		super(context, params, RequestInitiator.STANDARD);
	}

	public SyncSearchMailsCommand(Context context, LoadMailsParams params, RequestInitiator initiator) {
		super(context, params, initiator);
	}

	@Override
	protected BaseLoadMailsCommand2 createRequest(Context context, LoadMailsParams params,
			                                                                     RequestInitiator initiator) {
		// Searches load through SearchMailsCommand, limited by the global sync limit.
		return new SearchMailsCommand(context, params,  AppSettings.getSyncLimit(), initiator);
	}

	/**
	 * copy() delegates here, so both return a new command of this class with the same request
	 * inputs.
	 */
	public ContentLoadCommand duplicate() {
		return new SyncSearchMailsCommand(getContext(), (LoadMailsParams) getParams(), getInitiator());
	}

    @Override
    public Object copy() {
        return duplicate();
    }
}
