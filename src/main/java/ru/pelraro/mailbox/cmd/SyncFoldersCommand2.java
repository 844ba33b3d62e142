/*
 * Folder-aware load command whose request is a CheckNewFoldersWithChanges; duplicate and copy
 * rebuild it from the same context, params and initiator.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailboxContext;

public class SyncFoldersCommand2 extends BaseLoadMailsCommand {

	public SyncFoldersCommand2(Context context, MailboxContext mailboxContext) {
		super(context, mailboxContext);
	}

	public SyncFoldersCommand2(Context context, LoadMailsParams params,  RequestInitiator initiator) {
		super(context, params, initiator);
	}

	@Override
	protected BaseLoadMailsCommand2 createRequest(Context context, LoadMailsParams params, RequestInitiator initiator) {
		return new CheckNewFoldersWithChanges(context,  params, initiator);
	}

	/**
	 * Returns a new command rather than this one, built from the current context, params and
	 * initiator, so it issues the same kind of request again.
	 */
	public ContentLoadCommand duplicate() {
		return new SyncFoldersCommand2(getContext(), (LoadMailsParams) getParams(), getInitiator());
	}

    @Override
    public Object copy() {
        return duplicate();
    }
}
