/*
 * Function from a P to an R, used as an error handler and as a PackageManager query.
 */
package ru.pelraro.fragments.utils;

public interface Callback<P, R> {
    R call(P p);
}
