/*
 * Background intent service that pushes this device's notification settings to the server for
 * every stored mail account, or removes them for one account. Intents arrive with the actions
 * defined here, usually built by SettingsUtil. Registration and send-all both run the same
 * all-accounts path, registration with no result receiver. That path loads every profile and sends
 * one SendPushSettingsCommand carrying the whole list. It reports start, success or failure
 * through the optional ResultReceiver, the notification helper and two flags in default shared
 * preferences, while the nested service refreshes one account's token before asking for that send.
 */
package ru.pelraro.util.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;

import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.deviceinfo.DeviceInfoReader;
import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.database.BatchCommand;
import ru.pelraro.mailbox.cmd.database.GetMailboxProfilesCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RefreshTokenCommand;
import ru.pelraro.mailbox.cmd.server.RemovePushSettingsCmd;
import ru.pelraro.mailbox.cmd.server.SendPushSettingsCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "SendSettingsService")
public class SendSettingsService extends SafeInitIntentService {
	public static final String ACTION_REGISTER_ACCOUNT = "register_account";
	public static final String ACTION_UNREGISTER_ACCOUNT = "unregister_account";
	public static final String ACTION_SEND_SETTINGS_FOR_ALL_ACCOUNTS = "send_all_accounts_settings";
	public static final String EXTRA_LOGIN = "extra_login";

	/**
	 * Created in onCreate, so it exists before any intent is handled; it shows the start, success
	 * and fail notifications.
	 */
	private SendSettingsNotification mSendSettingsNotification;

	public SendSettingsService() {
		super("SendSettingsService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mSendSettingsNotification = new SendSettingsNotification(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent or an unknown action is ignored. The register action does not read the
		// profile extra; it resends settings for every account with no receiver.
		final String action = intent == null ? null : intent.getAction();
		if (ACTION_REGISTER_ACCOUNT.equals(action)) {
			onSendSettingsForAllAccounts(null);
		} else if (ACTION_UNREGISTER_ACCOUNT.equals(action)) {
			onUnregisterAccount((MailboxProfile) intent.getSerializableExtra(SettingsUtil.EXTRA_MAIL_PROFILE));
		} else if (ACTION_SEND_SETTINGS_FOR_ALL_ACCOUNTS.equals(action)) {
			onSendSettingsForAllAccounts((ResultReceiver) intent.getParcelableExtra(SettingsUtil.EXTRA_RESULT_RECEIVER));
		}
	}

	/**
	 * Separate service that takes a login extra, loads that account from the data manager and, if
	 * it is found, refreshes its token; nothing happens for an unknown login.
	 */
	public static class NotificationServiceSendSettings extends SafeInitIntentService {

		public NotificationServiceSendSettings() {
			super("NotificationServiceSendSettings");
		}

		@Override
		protected void onHandleIntent(Intent intent) {
			String login = intent.getStringExtra(EXTRA_LOGIN);
			MailApplication app = (MailApplication) getApplicationContext();
			MailboxProfile profile = app.getDataManager().getAccountFromDB(login);
			if (profile != null) {
				refreshTokenAndSendSettings(this, profile);
			}
		}
	}

	/**
	 * The settings send starts only from onDone of the token refresh, with push enabled and no
	 * receiver, so it follows the completed refresh command.
	 */
	private static void refreshTokenAndSendSettings(Context context, MailboxProfile profile) {
		new RefreshTokenCommand(context,
				new RefreshTokenCommand.Params(profile.getLogin(), "ru.pelraro")) {
			@Override
			protected void onDone() {
				SettingsUtil.sendSettingsAllAccounts(context, true, null);
			}
		}.execute();
	}

	/**
	 * Runs the remove command synchronously, with device info read at call time. On failure the
	 * login is stored in PushDataStorage with a null value; on any other status it is removed from
	 * there. Returns true when the removal counts as sent.
	 */
	private boolean onUnregisterAccount(MailboxProfile profile) {
		boolean isSent;
		RemovePushSettingsCmd.Params params =
				new RemovePushSettingsCmd.Params(new BaseMailboxContext(profile),
						new DeviceInfoReader().read(this));
		RemovePushSettingsCmd removeCmd = new RemovePushSettingsCmd(getApplicationContext(), params);
		CommandStatus status = (CommandStatus) removeCmd.execute();

		if (settingsNotSent(status)) {
			//не удалось удалить настройки на сервере, запоминаем аккаунт
			String login = profile.getLogin();
			PushDataStorage.add(getApplicationContext(), login, null);
			isSent = false;
		} else {
			PushDataStorage.remove(getApplicationContext(), profile.getLogin());
			isSent = true;
		}

		return isSent;
	}

	/**
	 * Only the two error status types count as failures; any other object, including null, is
	 * treated as sent.
	 */
	private static boolean settingsNotSent(Object status) {
		return status instanceof CommandStatus.ERROR
				|| status instanceof CommandStatus.ERROR_CONNECTION_TIMEOUT;
	}

	/**
	 * The outcome flag starts false, so every path that does not reach a successful send ends in
	 * onSendFail, for example an empty account list or no account with notification support. If
	 * the profile query is not OK, onSendStart is never called and the receiver gets the fail code
	 * alone.
	 */
	private void onSendSettingsForAllAccounts(ResultReceiver resultReceiver) {
		boolean isSent = false;
		try {
			ru.pelraro.mailbox.cmd.CompositeCommand cmd =
					BatchCommand.createBatch(new GetMailboxProfilesCommand(getApplicationContext()));

			Object response = cmd.execute();

			if (AbstractDaoCommand.statusOK(response)) {
				AsyncDbHandler.CommonResponse<MailboxProfile, String> list = (AsyncDbHandler.CommonResponse<MailboxProfile, String>) response;
				List<MailboxProfile> accounts = list.getList();
				onSendStart(resultReceiver);
				if (accounts != null && accounts.size() > 0 && anyAccountSupportNotifications(accounts, getApplicationContext())) {
					// One command sends settings for the whole list; the first profile only
					// supplies the mailbox context.
					MailboxProfile profile = accounts.get(0);
					final BaseMailboxContext context = new BaseMailboxContext(profile);
					SendPushSettingsCommand sendCommand = new SendPushSettingsCommand(getApplicationContext(), context, accounts);
					sendCommand.execute();
					isSent = !settingsNotSent(sendCommand.getResult());
				}
			}
		} catch (IllegalStateException e) {
			//отправка считается неудачной, сообщаем об этом в finally
		} finally {
			if (isSent) {
				onSendSuccess(resultReceiver);
			} else {
				onSendFail(resultReceiver);
			}
		}
	}

	/**
	 * Uses |= over every profile, so all accounts are queried even after a match; for features
	 * false, true, false the result is true. An empty list gives false.
	 */
	public static boolean anyAccountSupportNotifications(List<MailboxProfile> accounts, Context context) {
		CommonDataManager dataManager = CommonDataManager.from(context);
		boolean notificationSupported = false;
		for (MailboxProfile profile : accounts) {
			notificationSupported |= dataManager.isFeatureSupported(profile.getLogin(), MailFeature.NOTIFICATIONS);
		}
		return notificationSupported;
	}

	private void onSendStart(ResultReceiver resultReceiver) {
		// Result codes are 111 at start, 122 on success and 133 on failure, each sent with no
		// bundle.
		sendCallback(resultReceiver, 111);
		mSendSettingsNotification.showSendStarted();
		// send_settings_inprogress stays true until the finally block in onSendForAllAccounts
		// clears it through success or fail.
		saveSendSettingInProcess(true);
	}

	private void onSendFail(ResultReceiver resultReceiver) {
		//Отметили что отправку надо повторить
		final Context context = getBaseContext();
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().putBoolean("state_need_restored", true).apply();

		sendCallback(resultReceiver, 133);
		mSendSettingsNotification.showSendFail();
		saveSendSettingInProcess(false);
	}

	private void onSendSuccess(ResultReceiver resultReceiver) {
		sendCallback(resultReceiver, 122);
		mSendSettingsNotification.showSendOK();
		saveSendSettingInProcess(false);
	}

	/**
	 * The receiver is optional; null skips only the callback, while notifications and flags are
	 * still updated.
	 */
	private void sendCallback(ResultReceiver resultReceiver, int result) {
		if (resultReceiver != null) {
			resultReceiver.send(result, null);
		}
	}

	/**
	 * Written with apply, so the flag is stored asynchronously and a reader may briefly see the
	 * old value.
	 */
	private void saveSendSettingInProcess(boolean isSettingBeingSent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SendSettingsService.this);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("send_settings_inprogress", isSettingBeingSent);
		edit.apply();
	}
}
