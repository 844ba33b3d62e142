/*
 * Runs submitted commands one at a time on a single worker thread with an unbounded queue,
 * returning a Future for each. Composite commands instead run directly on the caller's thread.
 */
package ru.pelraro.mailbox.cmd;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SingleThreadCommandExecutor implements CommandExecutor{

	private int poolSize = 1;
	private ThreadPoolExecutor executor;

	public SingleThreadCommandExecutor(){
		executor = new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>());
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T>Future<T> submit(final BaseCommand<?, T> command) {
		@SuppressWarnings("rawtypes") Callable callable = new Callable<T>() {
			@Override
			public T call() throws Exception {
				return command.execute();
			}
		};
		// The FutureTask lets the caller wait for the result or cancel it; an exception thrown by
		// execute surfaces from Future.get as an ExecutionException.
		FutureTask<T> future = new FutureTask<T>(callable);
		executor.execute(future);
		return future;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object execute(CompositeCommand command) {
		return command.execute();
	}

}
