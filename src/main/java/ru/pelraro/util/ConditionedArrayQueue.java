/*
 * ArrayDeque that satisfies BoundedQueue by reporting unlimited capacity and draining from the
 * front. The stored Condition is only kept for callers to get and set; nothing here signals or
 * awaits it.
 */
package ru.pelraro.util;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.concurrent.locks.Condition;

public class ConditionedArrayQueue<E> extends ArrayDeque<E> implements BoundedQueue<E> {

	private Condition mNotFullCondition;
	
	public Condition getNotFullCondition() {
		return mNotFullCondition;
	}

	public void setNotFullCondition(Condition notFullCondition) {
		mNotFullCondition = notFullCondition;
	}

	@Override
	public int drainTo(Collection<? super E> collection) {
		int size = size();
		while(!isEmpty()) {
			collection.add(pollFirst());
		}
		
		return size;
	}
	
	@Override
	public int drainTo(Collection<? super E> collection, int maxElements) {
		int count = 0;
		if(maxElements >= size()) {
			count = drainTo(collection);
		} else {
			while(count < maxElements) {
				collection.add(pollFirst());
				count++;
			}
		}
		
		return count;
		
	}

	@Override
	public int remainingCapacity() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int getCapacity() {
		return Integer.MAX_VALUE;
	}
	
}
