/*
 * Holds back the normal IntentService start until CommonDataManager reports that it is
 * initialised. A start that arrives earlier is wrapped in a listener registered with the data
 * manager, and the listener later replays the original onStartCommand with the same intent, flags
 * and start id. Only after that replay does the intent reach the worker thread. mCallbacks keeps
 * each pending listener until it has run.
 */
package ru.pelraro.util.push;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedList;
import java.util.List;

import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Intent service executes the work only after application is initialized.
 */
public abstract class SafeInitIntentService extends IntentService {
	
	private List<PostStartListener> mCallbacks = new LinkedList<PostStartListener>();
	
	public SafeInitIntentService(String name) {
		super(name);
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		final Context context = getApplicationContext();
		final CommonDataManager dataManager = CommonDataManager.from(context);
		if (dataManager.isInitialized()) {
			return super.onStartCommand(intent, flags, startId);
		} else {
			final PostStartListener callback = new PostStartListener(intent, flags, startId);
			mCallbacks.add(callback);
			dataManager.addInitializedListener(callback);
			// A deferred start is reported as START_NOT_STICKY, so the system will not restart the
			// service for it if the process dies before initialisation.
			return START_NOT_STICKY;
		}
    }

	private class PostStartListener implements Runnable {
		private final Intent mIntent;
		private final int mFlags;
		private final int mStartId;

		public PostStartListener(Intent intent, int flags, int startId) {
			mIntent = intent;
			mFlags = flags;
			mStartId = startId;
		}

		@SuppressLint("WrongConstant")
        @Override
		public void run() {
			// The original start id is passed through so that IntentService's per-start stopSelf
			// bookkeeping matches the deferred request; the return value of the replay is dropped.
			SafeInitIntentService.super.onStartCommand(mIntent, mFlags, mStartId);
			mCallbacks.remove(this);
		}
	}
}
