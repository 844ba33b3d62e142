/*
 * Static hooks an activity calls when it starts and stops, passing each event to three analytics
 * paths in turn. A start first reports the activity to Google Analytics inside a PackageRequests
 * chain ending in onErrorReturn(null).get(), then passes it to b_2.a, then starts a session on the
 * AnalyticsLogger found through the application's locator. A stop does the same with
 * reportActivityStop, b_2.b and endSession. Both hooks cast the activity's application to
 * MailApplication, so it must be one. buildConfig picks the release channel and the id that
 * initHockeyApp uses.
 */
package ru.pelraro.util;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;

import net.hockeyapp.android.m;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.AnalyticsLogger;
import ru.pelraro.android.mytracker.b_2;
import ru.pelraro.fragments.utils.Callback;
import ru.pelraro.fragments.utils.PackageRequests;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AnalyticsManager")
public class AnalyticsManager {
	
	/**
	 * Fixed at RELEASE, so initHockeyApp's condition is false in this build.
	 */
	public static final BuildConfig buildConfig = BuildConfig.RELEASE;
	
	public static enum BuildConfig {
		ALPHA(""),
		BRANCH_ALPHA(""),
		BETA("stub_id"),
		PUBLIC_BETA(""),
		RELEASE("");
		
		private BuildConfig(String hockeyappID) {
			this.hockeyappID = hockeyappID;
		}
		
		public final String hockeyappID;
	}
	
	@SuppressWarnings("deprecation")
	public static void trackActivityStart(final Activity activity) {
		reportActivityStart2(activity);
		b_2.a(activity);
		((MailApplication)activity.getApplication()).getLocator().locate(AnalyticsLogger.class).startSession(activity);
	}
	
	@SuppressWarnings("deprecation")
	private static void reportActivityStart2(final Activity activity) {
		PackageRequests.createPackageRequests(activity).execute(new Callback() {
			@Override
			public Void call(Object request) {
				GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
				return null;
			}
		}).onErrorReturn(null).get();
	}

	@SuppressWarnings("deprecation")
	public static void trackActivityStop(final Activity activity) {
		reportActivityStop2(activity);
		b_2.b(activity);
		((MailApplication)activity.getApplication()).getLocator().locate(AnalyticsLogger.class).endSession(activity);
	}
	
	@SuppressWarnings("deprecation")
	private static void reportActivityStop2(final Activity activity) {
		PackageRequests.createPackageRequests(activity).execute(new Callback() {
			@Override
			public Void call(Object request) {
				GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
				return null;
			}
		}).onErrorReturn(null).get();
	}
	
	/**
	 * Calls m.a with the channel's id only on ALPHA, BETA and PUBLIC_BETA; BRANCH_ALPHA and
	 * RELEASE do nothing.
	 */
	public static void initHockeyApp(Activity activity) {
		if(buildConfig == BuildConfig.ALPHA || buildConfig == BuildConfig.BETA || buildConfig == BuildConfig.PUBLIC_BETA) m.a(activity, buildConfig.hockeyappID);
	}
}
