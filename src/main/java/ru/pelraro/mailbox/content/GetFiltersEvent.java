/*
 * Loads every filter of one account through a batched GetFiltersCommand run by RequestArbitor and
 * passes the list to the subclass hook onFiltersLoadingCompleted. Only an OK status reaches the
 * hook, and a null list is replaced by an empty one, so the hook always gets a non-null list.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;

import java.util.Collections;
import java.util.List;

import ru.pelraro.fragments.mailbox.AccessFragment;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.database.BatchCommand;
import ru.pelraro.mailbox.cmd.database.GetFiltersCommand;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;

public abstract class GetFiltersEvent<T extends AccessFragment> extends FragmentAccessEvent<T> {

	private static final long serialVersionUID = -2495225151232597907L;
	private final String mAcc;

	protected GetFiltersEvent(T host, String account) {
		super(host);
		mAcc = account;
	}

	@Override
	public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
		CompositeCommand cmd = BatchCommand.createBatch(new GetFiltersCommand(getAppContextOrThrow(), mAcc));
		RequestArbitor.from(getAppContextOrThrow()).execute3(cmd, this);
	}

	@Override
	public void onComplete(T host, BaseCommand command) {
		super.onComplete(host, command);
		// Unlike the single-filter event, this does not check which command produced the result; a
		// failed status skips the hook.
		if (AbstractDaoCommand.statusOK(command.getResult())) {
			List<Filter> list = ((AsyncDbHandler.CommonResponse) command.getResult()).getList();
			onFiltersLoadingCompleted(host, list == null? Collections.<Filter>emptyList(): list);
		}
	}

	protected abstract void onFiltersLoadingCompleted(@NonNull T host, @NonNull List<Filter> filters);

}
