/*
 * Forwards a battery-state change carried in an event bundle to the Prefetcher. putBatteryState
 * stores the state as the enum's ordinal, and readBatteryState reads it back by index.
 */
package ru.pelraro.sync;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.prefetch.Prefetcher;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "BatteryStatePrefetcherEventHandler")
public class BatteryStatePrefetchHandler extends PrefetchEventHandler {

	public BatteryStatePrefetchHandler(Account account, Prefetcher prefetcher, Bundle bundle) {
		super(account, prefetcher, bundle);
	}

	@Override
	void handle(MailboxContext context) {
		BatteryStateReceiver.BatteryState batteryState = readBatteryState();
		getPrefetcher().onBatteryStateChanged(batteryState);
	}

	private BatteryStateReceiver.BatteryState readBatteryState() {
		// A missing key reads as 0, the first BatteryState. Reordering the enum's constants
		// changes which state a stored ordinal means.
		int ordinal = getExtras().getInt("EXTRA_KEY_BATTERY_STATE");
		return BatteryStateReceiver.BatteryState.values()[ordinal];
	}

	public static void putBatteryState(Bundle bundle, BatteryStateReceiver.BatteryState batteryState) {
		bundle.putInt("EXTRA_KEY_BATTERY_STATE", batteryState.ordinal());
	}
}
