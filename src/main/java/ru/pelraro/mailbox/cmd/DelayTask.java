/*
 * Command that blocks a thread of the SYNC pool for a delay given in milliseconds, and returns
 * early when cancelled.
 */
package ru.pelraro.mailbox.cmd;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.serverapi.request.CacheControl;
import ru.pelraro.mailbox.serverapi.request.SyncCacheController;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@ExecutionPool(pool = "SYNC")
@CacheControl(controller = SyncCacheController.class)
@LogConfig(logLevel = Level.D, logTag = "DelayTask")
public class DelayTask extends BaseCommand<Long, Void> {

	private final CountDownLatch latch = new CountDownLatch(1);

	@Override
	protected Void onExecute() {
		return awaitDelay();
	}

	public DelayTask(Long delay) {
		super(delay);
	}

	protected Void awaitDelay() {
		try {
			// The wait is in whole seconds: the millisecond delay is truncated to seconds and two
			// are added. For example, 1500 ms waits up to 3 s and 0 ms up to 2 s. cancel counts
			// down the latch to end the wait.
			latch.await((getParams() / 1000) + 2, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			;
		}
		return null;
	}

	@Override
	public void cancel() {
		latch.countDown();
	}

	@Override
	public boolean equals(Object o) {
		// Identity equality keeps two delays with equal parameters from being treated as the same
		// command.
		return this == o;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}
}
