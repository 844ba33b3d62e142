package ru.pelraro.mailbox.cmd;

/**
 * Implemented by operations that can be stopped before they finish.
 */
public interface Cancelable {

	/**
	 * Cancels the underlying operation.
	 */
	void cancel();
}
