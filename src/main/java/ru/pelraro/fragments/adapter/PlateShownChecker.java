/*
 * Decides whether a plate is shown on the mail list. The base isPlateShown needs a good or
 * excellent connection quality and a current folder id of 0. Each nested subclass ANDs that result
 * with its own condition, such as a permission still to request, accounts being present, settings
 * flags, an installed share app or brand constants. Static helpers collect account names from
 * AccountManager, keeping only the accounts that AccountFilter accepts. The brand and build checks
 * compare fixed string constants, so their answers are settled for the build.
 */
package ru.pelraro.fragments.adapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.Transformer;

import ru.pelraro.ConnectionClassProvider;
import ru.pelraro.Locator;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.LoginScreenFragment;
import ru.pelraro.fragments.mailbox.MailsListFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.utils.PackageRequests;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.Plate;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.bitmapfun.upgrade.PackageUtils;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "PlateShownChecker", logLevel = Level.D)
public abstract class PlateShownChecker {

	/**
	 * Queries AccountManager, through the application context, for accounts of the Google account
	 * type.
	 */
	private static Account[] getGoogleAccounts(Context context) {
		return AccountManager.get(context.getApplicationContext()).getAccountsByType("com.google");
	}

	private static boolean isShareAppInstalled(Context context, String pkg) {
		Intent intent = new Intent(Intent.ACTION_SEND);

		intent.setType("text/plain");
		intent.setPackage(pkg);

		final PackageRequests.PackageRequestsApi packageRequests = PackageRequests.createPackageRequests(context);

		// Resolves a text/plain ACTION_SEND intent limited to the given package; an error becomes
		// null, so both a failure and a missing activity give false.
		return packageRequests.resolveActivityComponent(intent).onErrorReturn(null).get() != null;
	}

	public static Set<String> getAllAccountNames(Context context) {
		// Although it starts from all accounts, the result passes through AccountFilter, so only
		// names that the filter accepts remain.
		return toAccountNameSet(context, AccountManager.get(context.getApplicationContext()).getAccounts());
	}

	public static Set<String> getGoogleAccountNames(Context context) {
		return toAccountNameSet(context, getGoogleAccounts(context));
	}

	private static boolean isFacebookInstalled(Context context) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Reads as fb_installed OR (app installed AND Facebook account present), because && binds
		// tighter than ||; a stored true flag skips the package and account checks.
		return preferences.getBoolean("fb_installed", false) ||  PackageUtils.isFacebookInstalled(context) && hasFacebookAccount(context);
	}

	private static boolean hasFacebookAccount(Context context) {
		final AccountManager am = AccountManager.get(context.getApplicationContext());
		return am.getAccountsByType("com.facebook.auth.login").length > 0;
	}

	@NonNull
	private static Set<String> toAccountNameSet(Context context, Account[] accounts) {
		// Copied into an ArrayList because CollectionUtils.filter removes rejected items in place,
		// which the fixed-size list from Arrays.asList does not support.
		List<Account> asList = new ArrayList<Account>(Arrays.asList(accounts));
		CollectionUtils.filter(asList, new AccountFilter(context));
		// Collected into a HashSet, so accounts that share a name give one entry.
		return new HashSet<String>(CollectionUtils.collect(asList, new AccountNameTransformer()));
	}

	public boolean isPlateShown(FragmentActivity activity, Plate plate) {
		ConnectionClassProvider connectionClassProvider = Locator.from(activity).locate(ConnectionClassProvider.class);
		final ConnectionQuality connectionQuality = connectionClassProvider.getQuality();
		// Every other quality value counts as a poor connection.
		final boolean goodConnection = connectionQuality == ConnectionQuality.GOOD ||
				connectionQuality == ConnectionQuality.EXCELLENT;
		// Folder id 0 counts as the home folder; getCurrentFolderId2 is protected so that a
		// subclass can supply the folder id another way.
		final boolean homeFolder = getCurrentFolderId2(activity.getApplicationContext()) == 0L;
		return homeFolder && goodConnection;
	}

	protected long getCurrentFolderId2(Context context) {
		return CommonDataManager.from(context).getCurrentFolderId();
	}

	private static class AccountNameTransformer implements Transformer {
		@Override
		public Object transform(Object input) {
			return toName(((Account) input));
		}

		public String toName(Account account) {
			return account.name;
		}
	}

	private static class AccountFilter implements Predicate {

		private final Context context;

		@Override
		public boolean evaluate(Object object) {
			return accept(((Account) object));
		}

		public AccountFilter(Context context) {
			this.context = context;
		}

		/**
		 * An account is accepted only if its name passes the Google check, it is not already a
		 * login account of this package, and isAccountAllowed lets it through.
		 */
		public boolean accept(Account account) {
			final String accountName = account.name;
			final boolean googleAccount = LoginScreenFragment.isGoogleAccount(accountName);
			final boolean loginScreenAccount = isLoginScreenAccount(context, accountName);
			return googleAccount && !loginScreenAccount && isAccountAllowed(accountName);
		}
	}

	//region BUSINESS LOGIC
	protected boolean isNoBrand() {
		// With the brand constants here, all three checks are false, so this returns true and
		// NoBrandChecker behaves like the base check.
		return !isItaliaOnline() && !isHotmail() && !isWirtualnaPl();
	}

	protected boolean isFacebookShareEnabled() {
		// With the constants here, isMailUiTest and all three brand checks are false, so the
		// result is false whatever the first call in the AND returns.
		return isMailUiTest() || com.facebook.share.widget.a.e() && (isMailRu() || isMyCom() || isItaliaOnline());
	}

	private boolean isMailUiTest() {
		// Compares two string literals, so the answer is fixed for the build; here it is false.
		return "release".equals("mailUiTest");
	}

	private static boolean isItaliaOnline() {
		return "gmail".equals("italia_online");
	}

	private static boolean isHotmail() {
		return "gmail".equals("hotmail");
	}

	private static boolean isWirtualnaPl() {
		return "gmail".equals("wirtualna_pl");
	}

	private static boolean isMyCom() {
		return "gmail".equals("my_com");
	}

	private static boolean isMailRu() {
		return "gmail".equals("mail_ru");
	}

	private static boolean isLoginScreenAccount(Context context, String accountName) {
		return LoginScreenFragment.isLoginAccount(context, accountName, "gmail.google.mail.app");
	}

	private static boolean isAccountAllowed(String accountName) {
		// The first test compares fixed strings and is false here, so an account is allowed only
		// when its domain is not my.com, ignoring case.
		return "gmail.google.mail.app".contains("com.my.mail")
				|| !Authenticator.getDomain(accountName).equalsIgnoreCase("my.com");
	}

	public static class DefaultChecker extends PlateShownChecker {
	}

	public static class BasePlateChecker extends PlateShownChecker {

		@Override
		public boolean isPlateShown(FragmentActivity activity, Plate plate) {
			return super.isPlateShown(activity, plate);
		}
	}

	public static class NoBrandChecker extends PlateShownChecker {

		@Override
		public boolean isPlateShown(FragmentActivity activity, Plate plate) {
			return super.isPlateShown(activity, plate) && isNoBrand();
		}
	}

	public static class PermissionChecker extends PlateShownChecker {

		private Permission permission;

		public PermissionChecker(Permission permission) {
			this.permission = permission;
		}

		@Override
		public boolean isPlateShown(FragmentActivity activity, Plate plate) {
			// Unlike the other subclasses, this one runs the permission test first, so a
			// PermissionRequester is built even when the base check would fail.
			return new MailsListFragment.PermissionRequester(activity, permission).shouldRequestPermission() &&
					super.isPlateShown(activity, plate);
		}
	}

	public static class ShareAppsInstalledChecker extends PlateShownChecker {

		@Override
		public boolean isPlateShown(FragmentActivity activity, Plate plate) {
			// Requires at least one Google account name that AccountFilter accepts.
			return super.isPlateShown(activity, plate) && !getGoogleAccountNames(activity.getApplication()).isEmpty();
		}
	}

	public static class AccountsChecker extends PlateShownChecker {

		@Override
		public boolean isPlateShown(FragmentActivity activity, Plate plate) {
			return super.isPlateShown(activity, plate) && !getAllAccountNames(activity.getApplication()).isEmpty();
		}
	}

	public static class SettingsDisabledChecker extends PlateShownChecker {

		@Override
		public boolean isPlateShown(FragmentActivity activity, Plate plate) {
			return super.isPlateShown(activity, plate) && !BaseSettingsActivity.isSyncDisabled(activity.getApplication());
		}
	}

	public static class AccountsPresentChecker extends PlateShownChecker {

		@Override
		public boolean isPlateShown(FragmentActivity activity, Plate plate) {
			// Counts raw Google accounts without AccountFilter, unlike ShareAppsInstalledChecker,
			// and also requires that the header is not hidden in settings.
			return super.isPlateShown(activity, plate) && getGoogleAccounts(activity.getApplication()).length > 0 &&
					!BaseSettingsActivity.isHeaderHidden(activity.getApplication());
		}
	}

	public static class SharePackageChecker extends PlateShownChecker {

		@Override
		public boolean isPlateShown(FragmentActivity activity, Plate plate) {
			// The brand test comes before the package lookup, so with the constants here the
			// expression stops there and no intent is resolved.
			return super.isPlateShown(activity, plate) && (isMailRu() || isMyCom())
					&& isShareAppInstalled(activity, plate.getSocialShareType().getPkg());
		}
	}

	public static class FacebookInstalledChecker extends PlateShownChecker {

		@Override
		public boolean isPlateShown(FragmentActivity activity, Plate plate) {
			// Checks the auth lock, then Facebook presence, then the brand; each step runs only
			// when the steps before it pass.
			return super.isPlateShown(activity, plate) &&
					!BaseSettingsActivity.isAuthLocked(activity.getApplicationContext()) &&
					isFacebookInstalled(activity.getApplicationContext()) &&
					(isMailRu() || isMyCom());
		}
	}

	public static class GmailBrandChecker extends PlateShownChecker {

		@Override
		public boolean isPlateShown(FragmentActivity activity, Plate plate) {
			// None of the three brand constants match here, so this checker returns false.
			return super.isPlateShown(activity, plate) && (isMailRu() || isMyCom() || isItaliaOnline());
		}
	}

	public static class FacebookShareChecker extends PlateShownChecker {
		@Override
		public boolean isPlateShown(FragmentActivity activity, Plate plate) {
			return super.isPlateShown(activity, plate) && isFacebookShareEnabled();
		}
	}
	//endregion
}
