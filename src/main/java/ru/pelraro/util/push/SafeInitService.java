/*
 * Runs handleIntent only once CommonDataManager is initialised. If the manager is ready, the
 * intent is handled at once inside onStartCommand. Otherwise a listener is queued with the data
 * manager, and it calls handleIntent when the manager signals readiness. mCallbacks holds
 * listeners until they fire. Subclasses supply handleIntent, and every start returns
 * START_NOT_STICKY.
 */
package ru.pelraro.util.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedList;
import java.util.List;

import ru.pelraro.mailbox.content.impl.CommonDataManager;

public abstract class SafeInitService extends Service {
	private List<PostStartListener> mCallbacks = new LinkedList<PostStartListener>();

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		final Context context = getApplicationContext();
		final CommonDataManager dataManager = CommonDataManager.from(context);
		if (dataManager.isInitialized()) {
			// handleIntent runs on the thread that delivers onStartCommand, not on a worker
			// thread, so subclasses must not block here.
			handleIntent(intent);
		} else {
			final PostStartListener callback = new PostStartListener(intent);
			mCallbacks.add(callback);
			dataManager.addInitializedListener(callback);
		}
		return START_NOT_STICKY;
    }

	protected abstract void handleIntent(Intent intent);

	private class PostStartListener implements Runnable {
		private final Intent mIntent;

		public PostStartListener(Intent intent) {
			mIntent = intent;
		}

		@Override
		public void run() {
			handleIntent(mIntent);
			mCallbacks.remove(this);
		}
	}
}
