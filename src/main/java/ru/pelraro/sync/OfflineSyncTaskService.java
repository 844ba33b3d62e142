/*
 * Runs one background mail sync for the account carried in the task extras. createContext rebuilds
 * a mailbox context from values stored with that account, and createSyncCommand picks the command
 * from the sync type extra. onRunTask submits the command to the RequestArbitor and blocks until
 * it ends. Command errors are swallowed, and 0 is returned whenever an account is present.
 */
package ru.pelraro.sync;

import android.accounts.Account;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.gcm.TaskParams;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import ru.pelraro.MailCommandFactory;
import ru.pelraro.auth.AccountManagerFacade;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.ContentLoadCommand;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "OfflineSyncTaskService")
public class OfflineSyncTaskService extends GcmTaskServiceWrapper {

	@Override
	public int onRunTask(TaskParams params) {
		Account account = params.getExtras().getParcelable("bundle_account");
		if (account != null) {
			BaseMailboxContext context = createContext(account);
			ContentLoadCommand command = createSyncCommand(params.getExtras(), context);
			if (command != null) {
				RequestArbitor arbitor = RequestArbitor.from(getApplicationContext());
				Future<?> future = arbitor.submit(command);
				try {
					// Blocks until the command finishes; interruption, failure and cancellation
					// all fall through to the same return value.
					future.get();
				} catch (InterruptedException | ExecutionException | CancellationException ignore) {
				} finally {
				}
			}
		} else {
			// A task without an account fails by throwing instead of returning a result code.
			throw new IllegalArgumentException("task cannot be executed without account");
		}
		return 0;
	}

	private ContentLoadCommand createSyncCommand(Bundle extras, MailboxContext context) {
		ContentLoadCommand command = null;
		// A missing sync type defaults to messages. An unknown value matches no branch and yields
		// null, so onRunTask submits nothing.
		String syncType = extras.getString("sync_type_extra", "sync_type_messages");
		MailCommandFactory mailCommandFactory = MailCommandFactory.create(getApplicationContext()).withInitiator(RequestInitiator.BACKGROUND);
		if ("sync_type_threads".equals(syncType)) {
			long folder = extras.getLong("sync_folder_extra", 0);
			command = mailCommandFactory.createLongUpdateCommand(new LoadMailsParams<>(context, folder, 0, 60));
		} else if ("sync_type_messages".equals(syncType)) {
			// This folder comes from the context, which createContext sets to 0. The threads
			// branch instead reads sync_folder_extra, which defaults to 0.
			command = mailCommandFactory.createLongLoadCommand(new LoadMailsParams<>(context, context.getFolderId(), 0, 0));
		} else if ("sync_type_push_messages".equals(syncType)) {
			command = mailCommandFactory.createMailboxCommand(context);
		} else if ("sync_type_push_threads".equals(syncType)) {
			command = mailCommandFactory.createMailboxSyncCommand(context);
		}
		return command;
	}

	private BaseMailboxContext createContext(Account account) {
		MailboxProfile profile = new MailboxProfile(account.name, null);
		AccountManagerFacade accountManager = Authenticator.getAccountManager(getApplicationContext());
		String typeString = accountManager.peekAuthToken2(account, "type");
		// An empty or missing stored value falls back to the default. Any other value must name an
		// enum constant exactly, or valueOf throws IllegalArgumentException.
		Authenticator.Type type = TextUtils.isEmpty(typeString)? Authenticator.Type.getDefaultType() : Authenticator.Type.valueOf(typeString);
		profile.setType(type);

		String transportTypeString = accountManager.peekAuthToken2(account, "transport_type");
		MailboxProfile.TransportType transportType = TextUtils.isEmpty(transportTypeString)? MailboxProfile.DEFAULT_TRANSPORT_TYPE : MailboxProfile.TransportType.valueOf(transportTypeString);

		// The returned profile is the one kept, and the context is built from it.
		profile = profile.switchTransport(transportType);
		BaseMailboxContext context = new BaseMailboxContext(profile);
		context.setFolder(0);
		return context;
	}
}
