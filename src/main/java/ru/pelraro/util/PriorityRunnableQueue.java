/*
 * Adapts a BlockingQueue of PriorityRunnable so it can be used where a BlockingQueue of Runnable
 * is expected. Every call forwards to the wrapped queue, so ordering, capacity and blocking all
 * come from it. Inserting methods cast their argument to PriorityRunnable and throw
 * ClassCastException for any other Runnable. Reading methods return the stored elements typed as
 * Runnable.
 */
package ru.pelraro.util;

import android.support.annotation.NonNull;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Provides generic {@link BlockingQueue} interface for {@link PriorityRunnable} in terms of {@link Runnable}'s
 *
 */
public class PriorityRunnableQueue implements BlockingQueue<Runnable> {

	/**
	 * The wrapped queue holds all elements; this class keeps no state of its own.
	 */
	private final BlockingQueue<PriorityRunnable> queue;

	public PriorityRunnableQueue(BlockingQueue<PriorityRunnable> queue) {
		this.queue = queue;
	}

    @Override
	public boolean add(@NonNull Runnable e) {
		return queue.add((PriorityRunnable) e);
	}

    /**
     * Adds elements one by one through add and returns true if any was added. If the wrapped queue
     * throws midway, for example when full, the elements added before that stay queued.
     */
    @Override
	public boolean addAll(@NonNull Collection<? extends Runnable> collection) {
		boolean modified = false;
		for (Runnable e : collection) {
            if (add(e)) {
                modified = true;
            }
        }
		return modified;
	}

    @Override
	public void clear() {
		queue.clear();
	}

    @Override
	public boolean offer(@NonNull Runnable e) {
		return queue.offer((PriorityRunnable) e);
	}

    @Override
	public Runnable remove() {
		return queue.remove();
	}

    @Override
	public Runnable poll() {
		return queue.poll();
	}

    @Override
	public Runnable element() {
		return queue.element();
	}

    @Override
	public Runnable peek() {
		return queue.peek();
	}

    @Override
	public void put(@NonNull Runnable e) throws InterruptedException {
		queue.put((PriorityRunnable) e);
	}

    @Override
	public boolean offer(@NonNull Runnable e, long timeout, @NonNull TimeUnit unit) throws InterruptedException {
		return queue.offer((PriorityRunnable) e, timeout, unit);
	}

    @Override
	public Runnable take() throws InterruptedException {
		return queue.take();
	}

    @Override
	public Runnable poll(long timeout, @NonNull TimeUnit unit) throws InterruptedException {
		return queue.poll(timeout, unit);
	}

	@Override
	public int remainingCapacity() {
		return queue.remainingCapacity();
	}

	@Override
	public boolean remove(Object o) {
		return queue.remove(o);
	}

	@Override
	public boolean removeAll(@NonNull Collection<?> collection) {
		return queue.removeAll(collection);
	}

	@Override
	public boolean retainAll(@NonNull Collection<?> collection) {
		return queue.retainAll(collection);
	}

	@Override
	public int size() {
		return queue.size();
	}

	@NonNull
    @Override
	public Object[] toArray() {
		return queue.toArray();
	}

	@NonNull
    @Override
	public <T> T[] toArray(@NonNull T[] array) {
		return queue.toArray(array);
	}

	@Override
	public boolean contains(Object o) {
		return queue.contains(o);
	}

	@Override
	public boolean containsAll(@NonNull Collection<?> collection) {
		return queue.containsAll(collection);
	}

	@Override
	public boolean isEmpty() {
		return queue.isEmpty();
	}

	@NonNull
    @Override
	public Iterator<Runnable> iterator() {
		// Wraps the delegate's iterator because an Iterator of PriorityRunnable cannot be returned
		// as an Iterator of Runnable; removing through it still removes from the wrapped queue.
		return new PriorityRunnableIterator(queue.iterator());
	}

	@Override
	public int drainTo(@NonNull Collection<? super Runnable> c) {
		// The wrapped queue accepts this target because any collection of a Runnable supertype
		// also accepts PriorityRunnable.
		return queue.drainTo(c);
	}

	@Override
	public int drainTo(@NonNull Collection<? super Runnable> c, int maxElements) {
		return queue.drainTo(c, maxElements);
	}

	private static class PriorityRunnableIterator implements Iterator<Runnable> {
		private final Iterator<PriorityRunnable> delegate;

		public PriorityRunnableIterator(Iterator<PriorityRunnable> delegate) {
			this.delegate = delegate;
		}

		@Override
		public boolean hasNext() {
			return delegate.hasNext();
		}

		@Override
		public Runnable next() {
			return delegate.next();
		}

		@Override
		public void remove() {
			delegate.remove();
		}
	}
}
