/*
 * Callback given the updated Priority and the object it belongs to.
 */
package ru.pelraro.util;

public interface PriorityListener<E extends Prioritized> {
	void onPriorityUpdated(Priority update, E who);
}
