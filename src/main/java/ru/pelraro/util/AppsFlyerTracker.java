/*
 * Forwards app events to AppsFlyer, sending only those that a per-event rule allows. trackEvent
 * turns an incoming name into an AppEvent, whose predicate decides from the parameters and from
 * default shared preferences whether to send it; unknown names become EMPTY and are dropped. Some
 * rules keep state in those preferences, so the same call can give different answers over time.
 */
package ru.pelraro.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.appsflyer.AppsFlyerLib;

import gmail.google.mail.app.R;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.deviceinfo.DeviceInfoReader;
import ru.pelraro.registration.Statistic;

public class AppsFlyerTracker extends AnalyticsTracker {

	private Context appContext;

	/**
	 * Keeps only the application context for later calls; AppsFlyerLib is configured here with the
	 * flyer_id string and the DeviceInfoReader result before any trackEvent on this instance.
	 */
	public AppsFlyerTracker(Context context) {
		appContext = context.getApplicationContext();
		AppsFlyerLib.a().a((Application) appContext, context.getString(R.string.flyer_id));
		AppsFlyerLib.a().b(true);
        AppsFlyerLib.a().b(new DeviceInfoReader().read(context));
        AppsFlyerLib.a().a(false);
	}

	/**
	 * Both lifecycle hooks are empty for this tracker.
	 */
	@Override
	public void onStart(Context context) {
	}

	@Override
	public void onStop(Context context) {
	}

	/**
	 * params must be non-null, since it is copied into a new HashMap for the send and may be read
	 * by ResultEmptyPredicate; aEventName must be non-null too, because eventFor calls equals on
	 * it.
	 */
	@Override
	public void trackEvent(String aEventName, Map<String, String> params) {
		AppEvent event = eventFor(aEventName);

		if (event.needTrackEvent(appContext, params)) {
			AppsFlyerLib.a().a(appContext, event.getEventName(), new HashMap(params));
		}
	}

	/**
	 * Welcome_View is resolved from stored sign-in state and consumes it: the enter type is reset
	 * to 0 on every such call, and a set registration flag is cleared once reported. Example: flag
	 * true with enter type 2 gives REGISTRATION, and a second Welcome_View then gives EMPTY
	 * because both values were reset. Flag false with enter type 3 gives AUTHORIZATION_MULTIPLE;
	 * any other enter type falls through to EMPTY.
	 */
	private AppEvent eventFor(String name) {
		if (name.equals("AppLaunch_State")) {
			return AppEvent.APP_START;
		} else if (name.equals("MessageList_View")) {
			return AppEvent.MESSAGES_LIST_VIEW;
		} else if (name.equals("Mail_View")) {
			return AppEvent.MESSAGE_VIEW;
		} else if (name.equals("Request_cgi-bin_sentmsg_Event")) {
			return AppEvent.SENT_MESSAGE;
		} else if (name.equals("Welcome_View")) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
			boolean isRegistered = Statistic.getRegistrationFlag(preferences);
			int enterType = Statistic.getEnterType(preferences);
			Statistic.setEnterType(preferences, 0);
			if (isRegistered) {
				Statistic.setRegistrationFlag(preferences, false);
				return AppEvent.REGISTRATION;
			} else if (enterType == 2) {
				return AppEvent.AUTHORIZATION;
			} else if (enterType == 3) {
				return AppEvent.AUTHORIZATION_MULTIPLE;
			}
		}

		return AppEvent.EMPTY;
	}

	/**
	 * Pairs the name sent to AppsFlyer with the rule that gates it; the one-argument constructor
	 * gates with AlwaysPredicate.
	 */
	private static enum AppEvent {
		APP_START("AppLaunch_State"),
		AUTHORIZATION("authorization", new FirstTimePredicate()),
		AUTHORIZATION_MULTIPLE("authorization_multiple", new FirstTimePredicate()),
		REGISTRATION("registration", new FirstTimePredicate()),
		MESSAGES_LIST_VIEW("MessageList_View"),
		MESSAGE_VIEW("Mail_View"),
		SENT_MESSAGE("Request_cgi-bin_sentmsg_Event", new ResultEmptyPredicate()),
		EMPTY("", new NeverPredicate());
		
		private String mEventName;
		
		private EventPredicate mPredicate;

		private AppEvent(String eventName) {
			mEventName = eventName;
			mPredicate = new AlwaysPredicate();
		}
		
		private AppEvent(String eventName, EventPredicate firstTimePredicate) {
			mEventName = eventName;
			mPredicate = firstTimePredicate;
		}
		
		public String getEventName() {
			return mEventName;
		}
		
		public boolean needTrackEvent(Context context, Map<String, String> params) {
			return mPredicate.shouldTrack(mEventName, params, context);
		}
		
	}



	/**
	 * Flags are keyed "flyer_event" plus the event name, e.g. flyer_eventregistration; apply
	 * writes them to disk asynchronously.
	 */
	private static final void saveEventFlag(SharedPreferences preferences, String eventName, boolean flag) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("flyer_event" + eventName, flag);
		editor.apply();
	}
	
	private static final boolean loadEventFlag(SharedPreferences preferences, String eventName) {
		return preferences.getBoolean("flyer_event" + eventName, false);
	}
	
	public interface EventPredicate {
		boolean shouldTrack(String eventName, Map<String, String> params, Context context);
	}
	
	private static class AlwaysPredicate implements EventPredicate {

		@Override
		public boolean shouldTrack(String eventName, Map<String, String> params, Context context) {
			return true;
		}
		
	}
	
	private static class NeverPredicate implements EventPredicate {

		@Override
		public boolean shouldTrack(String eventName, Map<String, String> params, Context context) {
			return false;
		}
		
	}
	
	/**
	 * Sends each event name once per default preferences: the first call sets that name's flag and
	 * returns true, and every later call returns false. The flag is stored before the event is
	 * actually sent.
	 */
	private static class FirstTimePredicate implements EventPredicate {

		@Override
		public boolean shouldTrack(String eventName, Map<String, String> params, Context context) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			boolean isEventRegistered = loadEventFlag(preferences, eventName);
			boolean result = false;
			if (!isEventRegistered) {
				saveEventFlag(preferences, eventName, true);
				result = true;
			}
			return result;
		}
		
	}
	
	/**
	 * True only when params maps "result" to the empty string; a null value under "result" throws
	 * NullPointerException from equals.
	 */
	private static class ResultEmptyPredicate implements EventPredicate {

		@Override
		public boolean shouldTrack(String eventName, Map<String, String> params,
				Context context) {
			return params.containsKey("result") && 
					params.get("result").equals("");
		}
		
	}

}
