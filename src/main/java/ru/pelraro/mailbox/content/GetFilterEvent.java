/*
 * Loads one filter, identified by id and account, through a batch holding a GetFilterCommand run
 * by RequestArbitor. The result arrives in onComplete, which accepts only a batch whose last
 * command is GetFilterCommand and whose status is OK. The host, which must also implement
 * OnCompleteListener, then receives the filter; a missing filter is shown as a toast when an app
 * context exists.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.widget.Toast;

import gmail.google.mail.app.R;

import ru.pelraro.fragments.mailbox.AccessFragment;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.database.BatchCommand;
import ru.pelraro.mailbox.cmd.database.GetFilterCommand;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;

public class GetFilterEvent<T extends AccessFragment & GetFilterEvent.OnCompleteListener> extends FragmentAccessEvent<T> {

	private static final long serialVersionUID = 2705462689401343970L;

	private final String mId;

	private final String mAccount;

	public GetFilterEvent(T host, AccountIdParams<String> p) {
		super(host);
		// The params value is kept as the filter id and its tag as the account; access rebuilds
		// the params from these two strings.
		mId = p.getValue();
		mAccount = p.getTag();
	}

	@Override
	public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
		// getAppContextOrThrow throws AccessibilityException when no app context is available, so
		// no command starts.
		CompositeCommand cmd = BatchCommand.createBatch(new GetFilterCommand(getAppContextOrThrow(), new AccountIdParams<>(mId, mAccount)));
		RequestArbitor.from(getAppContextOrThrow()).execute3(cmd, this);
	}

	@Override
	public void onComplete(T host, BaseCommand command) {
		super.onComplete(host, command);
		// Results of other commands, or with a failed status, are ignored, and the host hears
		// nothing.
		if (command instanceof BatchCommand && ((BatchCommand) command).getLastCommandClass().equals(GetFilterCommand.class) && AbstractDaoCommand.statusOK(command.getResult())) {
			Object obj = ((AsyncDbHandler.CommonResponse) command.getResult()).getItem();
			Filter filter = (Filter) obj;
			Context context = getAppContext();
			if (filter == null && context != null) {
				Toast.makeText(context, context.getString(R.string.unable_to_load_filter), Toast.LENGTH_LONG).show();
			} else {
				host.onQueryComplete(filter);
			}
		}
	}

	public interface OnCompleteListener {

		void onQueryComplete(Filter filter);

	}

}
