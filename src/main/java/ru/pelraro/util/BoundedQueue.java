package ru.pelraro.util;

import java.util.Collection;
import java.util.Queue;

/**
 * A queue that tells how many elements it may still take and at most holds, and can be drained
 * into a collection at once.
 */
public interface BoundedQueue<E> extends Queue<E> {

    int drainTo(Collection<? super E> collection);

    int drainTo(Collection<? super E> collection, int maxElements);

    int remainingCapacity();

    int getCapacity();
}
