/*
 * Deferred operation: onError and onErrorReturn set failure handling, and get runs the operation
 * and returns its result; the shown implementations return the same request so calls can chain.
 */
package ru.pelraro.fragments.utils;

public interface Request<T> {

    Request<T> onError(Callback<Throwable, T> handler);

    Request<T> onErrorReturn(T valueOnError);

    T get();
}
