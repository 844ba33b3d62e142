/*
 * Runs a wrapped command off the calling thread by handing it to an AsyncTask on a fixed pool of
 * 100 threads that all instances share. onExecute returns null at once, so callers learn of
 * completion through isAsyncCmdRunning, which stays true until onDone, or through
 * onAsyncCommandCompleted, which subclasses override. The inner task runs the command's execute in
 * the background and calls onAsyncCommandCompleted from both its post-execute and cancelled
 * callbacks. Cancelling the wrapper also cancels the wrapped command.
 */
package ru.pelraro.mailbox.cmd;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.I, logTag = "AsyncTaskCmd")
public class AsyncCommand2 extends BaseCommand<Void, AppsFlyerParams> {
	private static final Log LOG = Log.getLog(AsyncCommand2.class);

	private static final short ASYNC_TASK_POOL_SIZE = 100;

	/**
	 * The pool is static, so every AsyncCommand2 instance competes for the same 100 threads.
	 */
	private static final ExecutorService ASYNC_TASK_POOL = Executors.newFixedThreadPool(ASYNC_TASK_POOL_SIZE);

	private final BaseCommand mCommand;

	private boolean mRunning;

	public AsyncCommand2(BaseCommand<?, ?> command) {
		// The wrapper takes no params of its own; its only input is the wrapped command kept in
		// mCommand.
		super(null);
		mCommand = command;
	}

	public boolean isAsyncCmdRunning() {
		return mRunning;
	}

	protected void setAsyncCmdRunning(boolean isRunning) {
		mRunning = isRunning;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected AppsFlyerParams onExecute() {
		mRunning = true;
		// The wrapped command is the single varargs parameter, so the background loop runs exactly
		// that one command.
		executeAsyncTask(new AsyncCommandTask(), mCommand);
		return null;
	}

	/**
	 * If executeOnExecutor throws SecurityException or IllegalArgumentException, the trace is
	 * printed and the task never runs. mRunning then stays true until onDone resets it.
	 */
	protected <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
        try {
            asyncTask.executeOnExecutor(ASYNC_TASK_POOL, params);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

	@Override
	protected void onDone() {
		mRunning = false;
	}

	@Override
	public void cancel() {
		// No reference to the AsyncTask is kept, so cancellation reaches the background work only
		// through the wrapped command's own cancel.
		super.cancel();
		mCommand.cancel();
	}

	protected void onAsyncCommandCompleted() {
	}

	public BaseCommand getmCommand() {
		return mCommand;
	}

	@Override
	public String toString() {
		return "Async " + mCommand;
	}

	@Override
	public int hashCode() {
		return superHashCode();
	}

	@Override
	public boolean equals(Object o) {
		// Identity equality, so two wrappers around the same command are never equal.
		return this == o;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private class AsyncCommandTask extends AsyncTask<BaseCommand, Void, Void> {
		@Override
		protected Void doInBackground(BaseCommand... params) {
			return executeCommands(params);
		}

		@Override
		protected void onCancelled(Void result) {
			handleCancelled(result);
		}

		@Override
		protected void onPostExecute(Void result) {
			finishCommand(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected Void executeCommands(BaseCommand... commands) {
			// Commands run one after another on the same pool thread, and each execute returns
			// before the next starts.
			for (BaseCommand command : commands) {
                command.execute();
            }
			return null;
		}

		protected void finishCommand(Void result) {
			super.onPostExecute(result);
			onAsyncCommandCompleted();
		}

		protected void handleCancelled(Void result) {
			// The hook runs before super.onCancelled(result), and AsyncTask's default for that
			// call then invokes the no-argument onCancelled below, which only logs.
			onAsyncCommandCompleted();
			super.onCancelled(result);
		}

		@Override
		protected void onCancelled() {
			LOG.d("AsyncTaskCmd canceled background task...");
		}
	}
}
