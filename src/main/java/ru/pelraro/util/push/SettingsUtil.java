/*
 * Static helpers that build intents for SendSettingsService and start it, each with one of its
 * actions and extras keyed by the constants here.
 */
package ru.pelraro.util.push;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "SettingsUtil")
public class SettingsUtil {

	/**
	 * Package-private keys shared with SendSettingsService, which reads the profile and result
	 * receiver keys.
	 */
	final static String EXTRA_MAIL_PROFILE = "mailProfile";
	final static String EXTRA_RESULT_RECEIVER = "result_receiver";
	final static String EXTRA_PUSH_ENABLED = "push_enabled_in_settings";
	final static String EXTRA_SETTINGS_SOCIAL_FILTER_CHANGED = "settings_social_filter_changed";
	final static String EXTRA_SETTINGS_PUSH_CHANGED = "settings_push_changed";

	/**
	 * запускает отсылку настроек для всех аккаунтов
	 */
	public static void registerAccount(Context context, MailboxProfile mailProfile) {
		Intent intent = new Intent(context, SendSettingsService.class);
		intent.setAction(SendSettingsService.ACTION_REGISTER_ACCOUNT);
		// The service's register action does not read this profile; it sends settings for all
		// accounts.
		intent.putExtra(EXTRA_MAIL_PROFILE, mailProfile);
		context.startService(intent);
	}

	public static void unregisterAccount(Context context, MailboxProfile mailProfile) {
		Intent intent = new Intent(context, SendSettingsService.class);
		intent.setAction(SendSettingsService.ACTION_UNREGISTER_ACCOUNT);
		// The unregister handler reads this back with getSerializableExtra and casts it to
		// MailboxProfile.
		intent.putExtra(EXTRA_MAIL_PROFILE, mailProfile);
		context.startService(intent);
	}

	/**
	 * Отправка настроек для всех аккаунтов
	 *
	 * @param pushEnabled    включен ли PUSH
	 */
	public static void sendSettingsAllAccounts(Context context, boolean pushEnabled, ResultReceiver resultReceiver) {
		Intent intent = new Intent(context, SendSettingsService.class);
		intent.setAction(SendSettingsService.ACTION_SEND_SETTINGS_FOR_ALL_ACCOUNTS);
		intent.putExtra(EXTRA_PUSH_ENABLED, pushEnabled);
		// The receiver may be null, in which case the service reports only through its
		// notification and preference flags.
		intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
		context.startService(intent);
	}


}
