/*
 * Lets callers attach and detach a listener that is told of priority updates.
 */
package ru.pelraro.util;

public interface Ranked<E extends Prioritized> {
	void setPriorityUpdateListener(PriorityListener<E> listener);
	void removePriorityUpdateListener(PriorityListener<E> listener);
}
