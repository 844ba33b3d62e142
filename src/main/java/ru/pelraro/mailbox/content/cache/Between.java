package ru.pelraro.mailbox.content.cache;

/**
 * Met by a field value from the lower bound up to the upper bound, both included; a missing bound
 * leaves that side open.
 */
public class Between<T extends Comparable<T>> implements IndexSelector<T> {

    private T mFrom;
    private T mTo;

    public Between<T> set(T from, T to) {
        mFrom = from;
        mTo = to;
        return this;
    }

    public T getFrom() {
        return mFrom;
    }

    public T getTo() {
        return mTo;
    }

    @Override
    public boolean matches(T value) {
        return value != null
                && (mFrom == null || value.compareTo(mFrom) >= 0)
                && (mTo == null || value.compareTo(mTo) <= 0);
    }

    @Override
    public String toString() {
        return "Between[" + mFrom + ", " + mTo + "]";
    }
}
