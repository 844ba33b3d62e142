package ru.pelraro.android.mytracker.async.commands;

/**
 * Asynchronous command interface
 */
public interface AsyncCommand extends Runnable {
	/**
	 * Interface for objects that may handle asynchronous command results
	 * 
	 */
	public interface ExecuteListener {
		/**
		 * Method that is called when command is executed
		 * 
		 * @param command executed command
		 * @param result  result of the execution
		 */
		public void onCommandExecuted(AsyncCommand command, CommandResult result);
	}
	
	/**
	 * Returns attached execute listener or null if it has not been set yet
	 * or has been released by garbage collector
	 * 
	 * @return attached listener or null
	 */
	public ExecuteListener getExecuteListener();
	
	/**
	 * Sets listener to be called when command is asynchronously executed
	 * 
	 * @param callback listener, may be null
	 */
	public void setExecuteListener(ExecuteListener callback);
}
