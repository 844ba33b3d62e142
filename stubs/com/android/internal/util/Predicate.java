/*
 * Stand-in for the framework's hidden Predicate, which android-all 15 no longer holds.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
