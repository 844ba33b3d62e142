/*
 * Binds callers to a single AddressBookSyncAdapter kept in a static field, so every instance of
 * this service shares it. onCreate creates the adapter lazily under a lock, and onBind, which the
 * platform calls only after onCreate, returns its binder.
 */
package ru.pelraro.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = " SyncService")
public class SyncService extends Service {
	private static final Object lock = new Object();
	private static AddressBookSyncAdapter syncAdapter = null;

	@Override
	public void onCreate() {
		synchronized (lock) {
			if (syncAdapter == null) {
				syncAdapter = new AddressBookSyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}
}
