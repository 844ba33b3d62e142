/*
 * Opens web links either in an external app or in a Custom Tab, depending on the settings flag
 * checked by openLink. The custom tab has a title, a toolbar color, and a share button plus "copy
 * link" and "open in" menu items. Each of these is a broadcast PendingIntent handled by
 * CustomTabsBroadcastReceiver. When no Custom Tabs provider package is found, launchWithFallback
 * hands the URL to openUrl. openUrl shows a toast instead of starting an activity when nothing can
 * handle the link.
 */
package ru.pelraro.mailapp.chrometabs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.customtabs.CustomTabsIntent;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.widget.Toast;

import gmail.google.mail.app.R;

import java.util.LinkedHashMap;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.utils.PackageRequests;

public class CustomTabsHelper {

	/**
	 * Builds and launches the custom tab, then logs "BrowserScreen_View" with an empty parameter
	 * map, whether the tab or the fallback opened the link.
	 */
	@Analytics
	private static void launchCustomTab(final Activity activity, final String url) {
		final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
		builder.setShowTitle(true);
		builder.setToolbarColor(activity.getResources().getColor(R.color.action_bar_bg));
		final String actionTitle = activity.getString(R.string.share_title);
		// These three action strings must stay equal to the ones CustomTabsBroadcastReceiver
		// compares against, or taps on the button and menu items do nothing.
		builder.setActionButton(createShareIcon(activity), actionTitle, createActionPendingIntent(activity, "ru.pelraro.mailapp.chrometabs.customtabsbroadcastreceiver.action_share"));
		builder.addMenuItem(activity.getString(R.string.action_copy_link), createActionPendingIntent(activity, "ru.pelraro.mailapp.chrometabs.customtabsbroadcastreceiver.action_copy"));
		builder.addMenuItem(activity.getString(R.string.action_open_in), createActionPendingIntent(activity, "ru.pelraro.mailapp.chrometabs.customtabsbroadcastreceiver.action_open"));
		builder.setCloseButtonIcon(BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_arrow_back));
		// Start and exit animations are set only on API 16 or later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			builder.setStartAnimations(activity, R.anim.activity_open_in, R.anim.activity_exit_in);
			builder.setExitAnimations(activity, R.anim.activity_open_out, R.anim.activity_exit_out);
		}

		// The fallback ignores its uri argument and opens the original url string through openUrl.
		launchWithFallback(activity, builder.build(), Uri.parse(url), new FallbackCallback() {
			@Override
			public void onFallback(Activity activity, Uri uri) {
				openUrl(activity, url);
			}
		});
		LinkedHashMap<String, String> event = new LinkedHashMap<>();
		if (!((Object) activity instanceof NullContextWrapper)) {
			AnalyticsHolder.getLogger(activity).logEvent("BrowserScreen_" + "View", event);
		}
	}

	@NonNull
	private static Bitmap createShareIcon(Activity activity) {
		// The share icon is a square bitmap whose side is the ic_action_share_size dimension, and
		// the vector drawable is drawn to fill it.
		final int shareIconSize = activity.getResources().getDimensionPixelSize(R.dimen.ic_action_share_size);
		final Bitmap bitmap = Bitmap.createBitmap(shareIconSize, shareIconSize, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		final VectorDrawableCompat drawable = VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_action_share, null);
		// The drawable is drawn in the window-focused and enabled state so it shows its active
		// look.
		drawable.setState(new int[]{android.R.attr.state_window_focused, android.R.attr.state_enabled});
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	public static void openUrl(Context context, String url) {
		final Intent browserClient = new Intent(Intent.ACTION_VIEW);
		browserClient.setData(Uri.parse(url));
		// no activity is able to handle the link
		if ((ComponentName) PackageRequests.createPackageRequests(context).resolveActivityComponent(browserClient).onErrorReturn(null).get() == null) {
			// The application context is used for the toast so it does not depend on the caller's
			// context.
			Toast.makeText(context.getApplicationContext(), R.string.no_browser_to_open_link, Toast.LENGTH_SHORT).show();
		} else {
			context.startActivity(browserClient);
		}
	}

	public static void openLink(Activity activity, String url) {
		if (BaseSettingsActivity.isExternalBrowserEnabled(activity)) {
			openUrl(activity, url);
		} else {
			launchCustomTab(activity, url);
		}
	}

	private static PendingIntent createActionPendingIntent(Activity activity, String action) {
		// The intent names the receiver class explicitly and is limited to this app's package, so
		// only CustomTabsBroadcastReceiver gets these broadcasts.
		Intent intent = new Intent(activity.getApplicationContext(), CustomTabsBroadcastReceiver.class);
		intent.setAction(action);
		intent.setPackage(activity.getPackageName());
		// All three PendingIntents use request code 0 and no flags. They stay distinct because
		// intent equality compares the action, which differs for each.
		return PendingIntent.getBroadcast(activity.getApplicationContext(), 0, intent, 0);
	}

	public static void launchWithFallback(Activity activity, CustomTabsIntent customTabsIntent, Uri uri, FallbackCallback callback) {
		// A null package name means no installed app offers Custom Tabs.
		final String packageName = CustomTabsPackageResolver.resolvePackageName(activity);
		// no custom tabs provider available
		if (packageName == null) {
			// With a null callback, a missing provider leaves the link unopened and nothing is
			// shown.
			if (callback != null) {
				callback.onFallback(activity, uri);
			}
		} else {
			// The intent is pinned to the resolved provider package so that app opens the tab.
			customTabsIntent.intent.setPackage(packageName);
			customTabsIntent.launchUrl(activity, uri);
		}
	}

	public interface FallbackCallback {

		void onFallback(Activity activity, Uri uri);
	}
}
