package ru.pelraro.android.mytracker.async.commands;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Base class for asynchronous commands
 * 
 */
public abstract class AbstractAsyncCommand implements AsyncCommand {
	private Handler handler;
	/**
	 * Held weakly so a pending command does not keep its listener alive. A listener that has been
	 * collected gets no callback.
	 */
	private WeakReference<ExecuteListener> listenerWeakReference;

	public AbstractAsyncCommand() {
		// Bound to the main looper, so listener callbacks run on the UI thread whatever thread
		// built the command.
		handler = new Handler(Looper.getMainLooper());
	}
	
	/**
	 * Method that should be called when command is executed
	 * Posts a message to the main ui thread that calls
	 * the {@link ExecuteListener#onCommandExecuted(AsyncCommand, CommandResult)} method
	 * of the listener set by {@link #setExecuteListener(ExecuteListener)}.
	 * If listener == null or listener is no longer referenced by object outside no message
	 * is posted.
	 * 
	 * @param result result of the command execution
	 */
	private void onExecute(CommandResult result) {
		// The listener is checked again in ExecuteRunnable, because it can be collected or
		// replaced between posting and running.
		synchronized (this) {
	        if (listenerWeakReference != null && listenerWeakReference.get() != null){
	        	handler.post(new ExecuteRunnable(result));
	        }
		}
	}
	
	/**
	 * The default result is a success. Subclasses call super.execute() first and go on only while
	 * the result is still successful.
	 */
	protected CommandResult execute() {
		return new CommandResult();
	}
	
	@Override
	public final synchronized ExecuteListener getExecuteListener() {
		return listenerWeakReference != null ? listenerWeakReference.get() : null;
	}

	@Override
    public final void run(){
		onExecute(execute());
    }
    
	@Override
	public final synchronized void  setExecuteListener(ExecuteListener callback) {
		// Passing null clears the listener.
		listenerWeakReference = null;
		if (callback != null) {
			listenerWeakReference = new WeakReference<AsyncCommand.ExecuteListener>(callback);
		}
	}
	
	/**
	 * Runnable that handles call at ui message queue. All the data required for messaging
	 * is packed into runnable
	 * 
	 */
	private class ExecuteRunnable implements Runnable {
		private CommandResult result;
		
		private ExecuteRunnable(CommandResult result) {
			this.result = result;
		}
		
		@Override
        public void run() {
			synchronized (AbstractAsyncCommand.this) {
				if (listenerWeakReference != null) {
		            ExecuteListener e = listenerWeakReference.get();
					if (e != null) {
						e.onCommandExecuted(AbstractAsyncCommand.this, result);
					}
				}
			}
        }
	}
}
