/*
 * Binds callers to a single PrefetcherSyncAdapter kept in a static field, so every instance of
 * this service shares it. onCreate creates the adapter lazily under a lock, and onBind, which the
 * platform calls only after onCreate, returns its binder.
 */
package ru.pelraro.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "PrefetcherSyncService")
public class PrefetcherSyncService extends Service {
	private static final Object lock = new Object();
	private static PrefetcherSyncAdapter syncAdapter = null;

	@Override
	public void onCreate() {
		synchronized (lock) {
			if (syncAdapter == null) {
				syncAdapter = new PrefetcherSyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}
}
