package ru.pelraro.mailbox.content.cache;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Met by a field value equal to one of the given values (for a text index: a word of the text
 * that starts with one of them).
 */
public class Equals<T> implements IndexSelector<T> {

    private final Set<T> mValues = new LinkedHashSet<T>();

    public Equals<T> add(T value) {
        mValues.add(value);
        return this;
    }

    public Set<T> getValues() {
        return Collections.unmodifiableSet(mValues);
    }

    @Override
    public boolean matches(T value) {
        return mValues.contains(value);
    }

    @Override
    public String toString() {
        return "Equals" + mValues;
    }
}
