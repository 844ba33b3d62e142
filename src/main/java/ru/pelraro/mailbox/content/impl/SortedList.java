package ru.pelraro.mailbox.content.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A list kept in the natural order of its elements: add puts each element where a binary search
 * finds its place, after any equal ones.
 */
public class SortedList<T extends Comparable<? super T>> extends ArrayList<T> {

    private static final long serialVersionUID = -2306434574245811337L;

    public SortedList() {
        super();
    }

    public SortedList(Collection<? extends T> items) {
        super(items != null ? items.size() : 0);
        if (items != null) {
            addAll(items);
        }
    }

    @Override
    public boolean add(T item) {
        int index = Collections.binarySearch(this, item);
        if (index < 0) {
            index = -(index + 1);
        } else {
            // after the equal elements, so equal items keep their order of arrival
            while (index < size() && get(index).compareTo(item) == 0) {
                index++;
            }
        }
        super.add(index, item);
        return true;
    }

    /**
     * The position is ignored: the element goes where its order puts it.
     */
    @Override
    public void add(int index, T item) {
        add(item);
    }

    @Override
    public boolean addAll(Collection<? extends T> items) {
        for (T item : items) {
            add(item);
        }
        return !items.isEmpty();
    }

    @Override
    public T set(int index, T item) {
        T old = remove(index);
        add(item);
        return old;
    }
}
