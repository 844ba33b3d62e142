/*
 * Turns prefetch triggers into sync requests for the current account. UI code calls the public
 * on... methods, and the network, battery and connection-quality listeners registered in the
 * constructor react to system changes. Every path builds a fresh Bundle, adds event-specific
 * extras through the matching handler's static put method, and goes through requestSync.
 * requestSync stamps the integer event code into the bundle and passes it to the data manager only
 * when a login is set and the account manager knows that login. The enum turns a stored code back
 * into a constant and builds the handler for it, and release undoes the registrations made at
 * construction.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.List;

import ru.pelraro.ConnectionClassProvider;
import ru.pelraro.Locator;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.utils.BroadcastRequests;
import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.sync.BatteryStatePrefetchHandler;
import ru.pelraro.sync.CancelPrefetchHandler;
import ru.pelraro.sync.ConnectionQualityEventHandler;
import ru.pelraro.sync.EmailBodyLoadedEventHandler;
import ru.pelraro.sync.FolderChangedEventHandler;
import ru.pelraro.sync.LogoutEventHandler;
import ru.pelraro.sync.ManualSyncEventHandler;
import ru.pelraro.sync.MessagesOnScreenEvent;
import ru.pelraro.sync.NetworkStateEventHandler;
import ru.pelraro.sync.PrefetchEventHandler;
import ru.pelraro.sync.ProfileChangedEvent;
import ru.pelraro.sync.PullToRefreshPrefetchHandler;
import ru.pelraro.sync.PushEvent;
import ru.pelraro.sync.ThreadOpenedEvent;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "PrefetcherStateListener", logLevel = Level.D)
public class PrefetcherStateListener {
	/**
	 * Debounce delay in milliseconds for battery events: a battery state is only forwarded if no
	 * newer state arrives within 100 ms.
	 */
	private static final long POST_DELAY = 100;
	/**
	 * Bundle key under which setEventType stores the event's integer code, which fromInt converts
	 * back to a constant.
	 */
	public final static String EXTRA_EVENT_TYPE_KEY = "EXTRA_EVENT_TYPE_KEY";
	
	private final Context mContext;
	private final CommonDataManager mDataManager;
	/**
	 * Main-looper handler used only by the battery receiver to delay and coalesce battery
	 * requests; each new battery state clears all of its pending messages.
	 */
	private final Handler mHandler;
    private final ChangeableNetworkState mNetworkStateReceiver;
    private final ChangeableBatteryState mBatteryStateReceiver;
    private final ChangeConnectionQualityListener mConnectionQualityListener;
	
	/**
	 * Registers all three listeners right away, so an instance starts producing sync requests as
	 * soon as it is built; pair every instance with a call to release.
	 */
	public PrefetcherStateListener(CommonDataManager dataManager) {
		mDataManager = dataManager;
		mContext = dataManager.getApplicationContext();
		mHandler = new Handler(Looper.getMainLooper());
		mNetworkStateReceiver = new ChangeableNetworkState();
		mBatteryStateReceiver = new ChangeableBatteryState();
        mConnectionQualityListener = new ChangeConnectionQualityListener();
		registerReceivers();
	}
	
	/**
	 * The network receiver gets connectivity broadcasts, the battery receiver gets the low, okay
	 * and changed actions, and the quality listener is added to the located provider.
	 */
	void registerReceivers() {
        BroadcastRequests.create(mContext).registerReceiver(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)).get();
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_LOW);
		filter.addAction(Intent.ACTION_BATTERY_OKAY);
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        BroadcastRequests.create(mContext).registerReceiver(mBatteryStateReceiver, filter).get();
        getConnectionClassManager().addListener(mConnectionQualityListener);
	}

    /**
     * Removes the same three listener instances added in registerReceivers, so system changes stop
     * producing sync requests afterwards.
     */
    public void release() {
        BroadcastRequests.create(mContext).unregisterReceiver(mNetworkStateReceiver).get();
        BroadcastRequests.create(mContext).unregisterReceiver(mBatteryStateReceiver).get();
        getConnectionClassManager().removeListener(mConnectionQualityListener);
    }
    /**
     * Resolved through the Locator on each call rather than cached in a field.
     */
    private ConnectionClassProvider getConnectionClassManager() {
        return Locator.from(mContext).locate(ConnectionClassProvider.class);
    }
	
    /**
     * Returns null when the mailbox context has no profile, and requestSync then drops the event
     * without any request.
     */
    String getCurrentLogin() {
    	MailboxProfile profile = mDataManager.getMailboxContext().getProfile();
    	return profile != null ? profile.getLogin() : null;
    }
    
    public void onProfileChanged() {
    	requestSync(PrefetcherEvent.PROFILE_CHANGED, getCurrentLogin(), createPrefetchBundle());
    }
    
    public void onLogout() {
    	requestSync(PrefetcherEvent.LOGOUT, getCurrentLogin(), createPrefetchBundle());
    }
    
    /**
     * Virtual folders produce no request; for a real folder the folder id travels in the bundle
     * for the folder-changed handler.
     */
    public void onFolderChanged(MailboxContext mailboxContext) {
    	if (!MailBoxFolder.isVirtual(mailboxContext.getFolderId())) {
    		Bundle prefetchBundle = createPrefetchBundle();
    		PrefetchEventHandler.putFolderId(prefetchBundle, mailboxContext.getFolderId());
  			requestSync(PrefetcherEvent.FOLDER_CHANGED, getCurrentLogin(), prefetchBundle);
    	}
	}

	/**
	 * A null message content is ignored; otherwise only the message id is passed on.
	 */
	public void onEmailBodyLoaded(MailMessageContent messageContent) {
		if (messageContent != null) {
    		Bundle prefetchBundle = createPrefetchBundle();
    		EmailBodyLoadedEventHandler.putMailId(prefetchBundle, messageContent.getId());
    		requestSync(PrefetcherEvent.MAIL_BODY_LOADED, getCurrentLogin(), prefetchBundle);
		}
	}
	
	/**
	 * The check-new time is passed through unchanged for the pull-to-refresh handler.
	 */
	public void onCheckNew(long checkNewTime) {
		Bundle prefetchBundle = createPrefetchBundle();
		PullToRefreshPrefetchHandler.putCheckNewTime(prefetchBundle, checkNewTime);
		requestSync(PrefetcherEvent.CHECK_NEW, getCurrentLogin(), prefetchBundle);
	}

	public void cancel() {
		requestSync(PrefetcherEvent.CANCEL, getCurrentLogin(), createPrefetchBundle());
	}

	public void onThreadLoaded(String threadId) {
		Bundle prefetchBundle = createPrefetchBundle();
		ThreadOpenedEvent.putThreadId(prefetchBundle, threadId);
		requestSync(PrefetcherEvent.THREAD_LOADED, getCurrentLogin(), prefetchBundle);
	}

	public void onSnippetsPrefetch(List<String> ids) {
		Bundle prefetchBundle = createPrefetchBundle();
		MessagesOnScreenEvent.putMessageIds(prefetchBundle, ids);
		requestSync(PrefetcherEvent.SNIPPETS_PREFETCH, getCurrentLogin(), prefetchBundle);
	}

	/**
	 * Integer codes 100 to 112 identify each event inside the sync bundle, and fromInt lists the
	 * same values again by hand, so both must change together. Example: MAIL_BODY_LOADED is stored
	 * as 106, and fromInt(106) returns MAIL_BODY_LOADED.
	 */
	public enum PrefetcherEvent {
		PUSH(100),
		CHECK_NEW(101), 
		BATTERY_STATUS_CHANGED(102),
		NETWORK_STATUS_CHANGED(103), 
		PROFILE_CHANGED(104), 
		FOLDER_CHANGED(105), 
		MAIL_BODY_LOADED(106), 
		CANCEL(107),
		THREAD_LOADED(108),
		LOGOUT(109),
		MANUAL_SYNC(110),
		SNIPPETS_PREFETCH(111),
		CONNECTION_QUALITY_CHANGED(112);

		final int mValue;
		
		PrefetcherEvent(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}

		/**
		 * Any code outside 100..112 throws IllegalArgumentException instead of returning null.
		 */
		public static PrefetcherEvent fromInt(int type) {
			switch (type) {
			case 100:
				return PUSH;
			case 101:
				return CHECK_NEW;
			case 102:
				return BATTERY_STATUS_CHANGED;
			case 103:
				return NETWORK_STATUS_CHANGED;
			case 104:
				return PROFILE_CHANGED;
			case 105:
				return FOLDER_CHANGED;
			case 106:
				return MAIL_BODY_LOADED;
			case 107:
				return CANCEL;
			case 108:
				return THREAD_LOADED;
			case 109:
				return LOGOUT;
			case 110:
				return MANUAL_SYNC;
			case 111:
				return SNIPPETS_PREFETCH;
			case 112:
				return CONNECTION_QUALITY_CHANGED;
			default:
				throw new IllegalArgumentException("error value =" + String.valueOf(type));
			}
		}

		/**
		 * Creates a new handler on each call, and every handler gets the same account, prefetcher
		 * and extras. All thirteen current constants have a case, so the default branch only fires
		 * for a constant added without one.
		 */
		public PrefetchEventHandler getEventHandler(Prefetcher prefetcher, Account account, Bundle extras) {
			switch (this) {
			case PUSH:
				return new PushEvent(account, prefetcher, extras);
			case CHECK_NEW:
				return new PullToRefreshPrefetchHandler(account, prefetcher, extras);
			case NETWORK_STATUS_CHANGED:
				return new NetworkStateEventHandler(account, prefetcher, extras);
			case BATTERY_STATUS_CHANGED:
				return new BatteryStatePrefetchHandler(account, prefetcher, extras);
			case MAIL_BODY_LOADED:
				return new EmailBodyLoadedEventHandler(account, prefetcher, extras);
			case PROFILE_CHANGED:
				return new ProfileChangedEvent(account, prefetcher, extras);
			case FOLDER_CHANGED:
				return new FolderChangedEventHandler(account, prefetcher, extras);
			case CANCEL:
				return new CancelPrefetchHandler(account, prefetcher, extras);
			case THREAD_LOADED:
				return new ThreadOpenedEvent(account, prefetcher, extras);
			case LOGOUT:
				return new LogoutEventHandler(account, prefetcher, extras);
			case MANUAL_SYNC:
				return new ManualSyncEventHandler(account, prefetcher, extras);
			case SNIPPETS_PREFETCH:
				return new MessagesOnScreenEvent(account, prefetcher, extras);
				case CONNECTION_QUALITY_CHANGED:
					return new ConnectionQualityEventHandler(account, prefetcher, extras);
			default:
				throw new IllegalArgumentException("unknow event type");
			}
		}
	}
	
	/**
	 * A null bundle throws, but a null login or a login the account manager does not list just
	 * drops the event with no request. Otherwise the Account is rebuilt from the login and the
	 * fixed account type, the event code is written into the bundle, and the bundle goes to the
	 * data manager together with the content authority string.
	 */
	private void requestSync(PrefetcherEvent prefetchEventType, String login, Bundle prefetchBundle) {
		if (prefetchBundle == null) {
			throw new IllegalArgumentException("bundle == null");
		}
		if (login != null && isAccountExistInAccountManager(mContext, login)) {
			Account account = new Account(login, "gmail.google.mail.app");
			setEventType(prefetchEventType, prefetchBundle);
			mDataManager.requestSync(account, "gmail.google.mail.app.content", prefetchBundle);
		}
	}
	
	/**
	 * Overwrites any code already stored under the same key in this bundle.
	 */
	public static void setEventType(PrefetcherEvent prefetchEventType, Bundle bundle) {
		bundle.putInt(EXTRA_EVENT_TYPE_KEY, prefetchEventType.getValue());
	}

    /**
     * Scans the accounts of the app's account type for an exact, case-sensitive name match, and
     * returns false when no account of that type exists.
     */
    public static boolean isAccountExistInAccountManager(Context context, String login) {
        boolean result = false;
        Authenticator authenticator = Authenticator.getInstance(context.getApplicationContext());
        Account[] accounts = authenticator.getAccountsByType("gmail.google.mail.app");
        for (Account account : accounts) {
            if (account.name.equals(login)) {
                result = true;
                break;
            }
        }
        return result;
    }
    
	private Bundle createPrefetchBundle() {
		return new Bundle();
	}
	
	/**
	 * NetworkState.NONE is dropped, so losing connectivity never triggers a request; every other
	 * state is forwarded with the state in the bundle.
	 */
	private class ChangeableNetworkState extends NetworkStateReceiver {

		@Override
		protected void onNetworkStateChanged(NetworkState state) {
			if (state != NetworkState.NONE) {
	    		Bundle prefetchBundle = new Bundle();
	            NetworkStateEventHandler.putNetworkState(prefetchBundle, state);
	    		requestSync(PrefetcherEvent.NETWORK_STATUS_CHANGED, getCurrentLogin(), prefetchBundle);
			}
		}
	}

	private class ChangeableBatteryState extends BatteryStateReceiver {
        /**
         * Last battery state passed on; it starts null, so the first battery broadcast always gets
         * through, and repeats of the same state are ignored.
         */
        private BatteryState currentState;

        @Override
        protected void onBatteryStateChanged(BatteryState state) {
            if(currentState != state) {
                currentState = state;
                onBatteryStateChangedInternal(state);
            }
        }

        /**
         * Example: if LOW arrives and OKAY follows 50 ms later, the LOW runnable is removed before
         * it runs, and only OKAY is sent, 100 ms after it arrived. The parameter is final so that
         * each runnable sends the state of its own call.
         */
        private void onBatteryStateChangedInternal(final BatteryState state) {
            //Предотвращаем слишком частую реакция на BATTERY_CHANGED intent
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Bundle prefetchBundle = createPrefetchBundle();
                    BatteryStatePrefetchHandler.putBatteryState(prefetchBundle, state);
                    requestSync(PrefetcherEvent.BATTERY_STATUS_CHANGED, getCurrentLogin(), prefetchBundle);
                }
            }, POST_DELAY);
        }
	}

    private class ChangeConnectionQualityListener implements ConnectionClassProvider.ConnectionClassListener {

        /**
         * Starts at UNKNOWN, so an initial UNKNOWN report is ignored and only a real change of
         * quality reaches requestSync.
         */
        private ConnectionQuality mCurrentQuality = ConnectionQuality.UNKNOWN;

        @Override
        public void onConnectionClassChanged(ConnectionQuality connectionQuality) {
            if (mCurrentQuality != connectionQuality) {
                mCurrentQuality = connectionQuality;
                Bundle prefetchBundle = createPrefetchBundle();
                ConnectionQualityEventHandler.putConnectionQuality(prefetchBundle, connectionQuality);
                requestSync(PrefetcherEvent.CONNECTION_QUALITY_CHANGED, getCurrentLogin(), prefetchBundle);
            }
        }
    }
}
