/*
 * Runs a batched LoadFolderOrdered for the account through RequestArbitor and hands the resulting
 * list to the host's setFolders. The host must be a fragment that is also a FolderListView and an
 * AccessStateHolder.
 */
package ru.pelraro.mailbox.content;

import android.support.v4.app.Fragment;

import java.util.List;

import ru.pelraro.fragments.mailbox.AccessStateHolder;
import ru.pelraro.fragments.mailbox.FolderListView;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.database.BatchCommand;
import ru.pelraro.mailbox.cmd.database.LoadFolderOrdered;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;

/**
 * Loads an account's folders sorted by the "folder_index" column and passes them to the host fragment.
 */
public abstract class GetFoldersEvent<T extends Fragment & FolderListView & AccessStateHolder> extends BaseAccessEvent<T> {

	private static final long serialVersionUID = -4528059396740441892L;

	private final String mAccount;

	protected GetFoldersEvent(T host, String account) {
		super(host);
		mAccount = account;
	}

	@Override
	public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
		// The command gets the host activity's Application as context; getFragmentOrThrow fails
		// first when the fragment is gone.
		CompositeCommand cmd = BatchCommand.createBatch(new LoadFolderOrdered(getFragmentOrThrow().getActivity().getApplication(), mAccount, "folder_index"));
		RequestArbitor.from(getAppContextOrThrow()).execute3(cmd, this);
	}

	@Override
	public void onComplete(T host, BaseCommand command) {
		super.onComplete(host, command);
		// Only a batch whose last command is LoadFolderOrdered and whose status is OK updates the
		// host; a null list is passed on as it is.
		if (command instanceof BatchCommand && ((BatchCommand) command).getLastCommandClass().equals(LoadFolderOrdered.class) && AbstractDaoCommand.statusOK(command.getResult())) {
			List<MailBoxFolder> list = ((AsyncDbHandler.CommonResponse) command.getResult()).getList();
            host.setFolders(list);
		}
	}
}
